package ru.valvafen.app.data;

/**
 * One map tile: zoom level and the tile column and row at that zoom.
 */
public record MapTileKey(int zoom, int x, int y) {
}
