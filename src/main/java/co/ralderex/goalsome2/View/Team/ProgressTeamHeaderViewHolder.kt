/*
 * Header row with two buttons: one opens team creation with a null argument, and the other opens
 * the team square.
 */
package co.ralderex.goalsome2.View.Team

import android.content.Context
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.PageHelper
import co.ralderex.goalsome2.View.Common.TextViewWithClickEffect

class ProgressTeamHeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
  val createBtn = view.findViewById<View>(R.id.createButton) as TextViewWithClickEffect
  val exploreBtn = view.findViewById<View>(R.id.exploreBtn) as TextViewWithClickEffect

  /**
   * Call this on each bind. Each call replaces the buttons' earlier click listeners.
   */
  fun configure(context: Context) {
    createBtn.setOnClickListener {
      PageHelper.openTeamCreateView(context, null)
    }

    exploreBtn.setOnClickListener {
      PageHelper.openTeamSquare(context)
    }
  }
}
