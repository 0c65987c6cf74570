package com.bravavia.zanzan.data;

/**
 * A content row of the home sections and a recommendation card's topic data: a drama record with
 * its banner, intro and episode count.
 */
public class ContentItem extends DramaRecord {
}
