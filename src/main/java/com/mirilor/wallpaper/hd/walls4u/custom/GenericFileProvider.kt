package com.mirilor.wallpaper.hd.walls4u.custom

/**
 * Adds no members; all behaviour comes from the superclass.
 */
class GenericFileProvider : e.h.j.b()
