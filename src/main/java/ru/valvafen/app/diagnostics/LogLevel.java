/*
 * Severities used by Log: e gives ERROR, w WARNING, i INFO.
 */
package ru.valvafen.app.diagnostics;

public enum LogLevel {
    ERROR,
    WARNING,
    INFO,
}
