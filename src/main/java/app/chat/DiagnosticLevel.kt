/*
 * Enumerates three severity levels: warning, error, and a hidden level.
 */
package app.chat

enum class DiagnosticLevel {
    WARNING, ERROR, HIDDEN
}
