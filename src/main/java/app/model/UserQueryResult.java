package app.model;

import java.io.Serializable;

/**
 * Result of a collection query, handed to CollectionListener together with the collected items.
 */
public class UserQueryResult implements Serializable {
}
