package com.britenex.orangediarydemo.mod.index;

/** Type of the screens' entry-index fields; nothing creates or reads one. */
public class EntryIndex {
}
