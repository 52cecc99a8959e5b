/*
 * Three payment flags, all false until a sender sets them.
 */
package co.ralderex.goalsome2.Model.Entity.MessageEvent

class PayResultMessageEvent {
    var isPaidSuccess: Boolean = false
    var isBaoPay: Boolean = false
    var isInsurancePay: Boolean = false
}
