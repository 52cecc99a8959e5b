/*
 * Empty class with no fields, so only its type is carried.
 */
package co.ralderex.goalsome2.Model.Entity.MessageEvent

class NoteMessageEvent {
}
