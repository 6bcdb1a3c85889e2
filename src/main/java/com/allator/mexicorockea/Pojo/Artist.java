package com.allator.mexicorockea.Pojo;

/**
 * The artist being shown (Config.CURRENT_ARTIST).
 */
public class Artist {
}
