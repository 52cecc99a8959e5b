/*
 * Carries an optional BaoMineStatus in marketStatus, null until a sender assigns it.
 */
package co.ralderex.goalsome2.Model.Entity.MessageEvent

import co.ralderex.goalsome2.Model.Entity.Temporary.BaoMineStatus

class BaoMessageEvent {
    var marketStatus: BaoMineStatus? = null
}
