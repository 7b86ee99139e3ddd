/*
 * Declares six constants; their ordinals follow declaration order, so reordering changes them.
 */
package ru.valvafen.app.data;

public enum EventActionType {
  JOIN,
  MAYBE,
  DECLINE,
  WAITLIST,
  ACCEPT_OFFER,
  RECONFIRM
}
