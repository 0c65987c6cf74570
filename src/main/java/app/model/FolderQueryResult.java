package app.model;

import java.io.Serializable;

/**
 * Result of a folder query, handed to FolderListener together with the folder's items.
 */
public class FolderQueryResult implements Serializable {
}
