/*
 * Callback with one no-argument action, run by dialog buttons.
 */
package com.mirilor.wallpaper.hd.walls4u.custom

interface ActionListener{ fun onAction()}
