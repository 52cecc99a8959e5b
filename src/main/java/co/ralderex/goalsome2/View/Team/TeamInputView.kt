/*
 * Provides the chat input bar for a team page: a text field, one send button that flips between
 * sending a photo and sending text, and a collapsible project list whose open state is held in the
 * toggle button's selected flag. The owner must call configure with a team before any button is
 * tapped, because the tap handlers read the lateinit team. Taps on the send and photo buttons, and
 * status changes or check requests coming up from the project list adapter, are all passed outward
 * through teamInputViewListener. A team whose cloudId is exactly 0 is refused with an error
 * message before anything is forwarded.
 */
package co.ralderex.goalsome2.View.Team

import android.animation.ValueAnimator
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import co.ralderex.goalsome2.Model.Entity.Persistent.Project
import co.ralderex.goalsome2.Model.Entity.Temporary.Team
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.ImageButtonWithClickEffect
import co.ralderex.goalsome2.View.Common.UIHelper

class TeamInputView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0): LinearLayout(context, attrs, defStyleAttr), TeamInputProjectAdapter.TeamInputProjectAdapterListener{

    /**
     * Callbacks the hosting screen implements; every call is skipped silently while
     * teamInputViewListener is null.
     */
    interface TeamInputViewListener {
        fun didTapImageBtn()
        fun shouldOpenCheckView(project: Project)
        fun didChangeProjectStatus(project: Project, newStatus: String)
        fun shouldSendText(text: String)
    }

    var teamInputViewListener: TeamInputViewListener? = null

    private lateinit var team: Team

    init {
        LayoutInflater.from(context).inflate(R.layout.view_team_input, this)

        initEvents()
    }

    /**
     * Must run before any tap handler or closeProjectList, otherwise reading team throws; each
     * call builds a fresh adapter for the list.
     */
    fun configure(team: Team) {
        this.team = team

        initProjectList()
    }

    /**
     * Adapter callback, forwarded unchanged to the outer listener.
     */
    override fun didChangeProjectStatus(project: Project, newStatus: String) {
        teamInputViewListener?.didChangeProjectStatus(project, newStatus)
    }

    override fun shouldOpenCheckView(project: Project) {
        teamInputViewListener?.shouldOpenCheckView(project)
    }

    private fun initEvents() {
        val toggleBtn = findViewById<ImageButtonWithClickEffect>(R.id.toggleBtn)
        toggleBtn.setOnClickListener {
            didTapToggleBtn()
        }

        val sendTextBtn = findViewById<ImageButtonWithClickEffect>(R.id.sendTextBtn)
        sendTextBtn.setOnClickListener {
            didTapSendText()
        }

        val senPhotoBtn = findViewById<ImageButtonWithClickEffect>(R.id.sendPhotoBtn)
        senPhotoBtn.setOnClickListener {
            didTapSendPhoto()
        }

        val textView = findViewById<EditText>(R.id.textView)
        textView.onFocusChangeListener = object: View.OnFocusChangeListener {
            override fun onFocusChange(view: View, hasFocus: Boolean) {
                // Tapping into the text field always collapses the project list, so the keyboard
                // and the list are never both open.
                if (findViewById<EditText>(R.id.textView) == view && hasFocus) {
                    //  输入框获取焦点时，关闭项目列表
                    toggleProjectList(true)
                }
            }
        }

        findViewById<EditText>(R.id.textView).addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                // Each keystroke re-evaluates which send button is shown.
                configureSendStatus()
            }
        })

        // Handles the IME send or done action and a hardware Enter key-down; returning true
        // consumes the event.
        findViewById<EditText>(R.id.textView).setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE ||
                    (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)) {
                //  发送
                didTapSendText()

                return@setOnEditorActionListener true
            } else {
                false
            }
        }
    }

    private fun didTapToggleBtn() {
        // cloudId exactly 0 blocks the toggle; a null cloudId passes the check.
        if (team.cloudId != null && team.cloudId == 0L) {
            UIHelper.showError(this.context, "这是一个示例小队，无法发送项目状态")

            return
        }

        UIHelper.hideKeyboard(this.context)

        val toggleBtn = findViewById<ImageButtonWithClickEffect>(R.id.toggleBtn)
        // A selected toggle means the list is open, so a tap asks to close it, and vice versa.
        val shouldClose = toggleBtn.isSelected

        toggleProjectList(shouldClose)
    }

    /**
     * Also re-syncs the send button visibility to the new text.
     */
    fun setText(text: String) {
        findViewById<EditText>(R.id.textView).setText(text)

        configureSendStatus()
    }

    fun getText(): String {
        // Leading and trailing whitespace is removed before the text is returned.
        return findViewById<EditText>(R.id.textView).text.trim().toString()
    }

    /**
     * Does nothing while the list is closed; goes through didTapToggleBtn, so it also hides the
     * keyboard.
     */
    fun closeProjectList() {
        val toggleBtn = findViewById<ImageButtonWithClickEffect>(R.id.toggleBtn)
        val isOpened = toggleBtn.isSelected

        if (isOpened) {
            didTapToggleBtn()
        }
    }

    /**
     * toClosed=true collapses the list and false expands it; the selected flag and the toggle icon
     * are updated at once, not when the animation ends.
     */
    private fun toggleProjectList(toClosed: Boolean) {

        val toggleBtn = findViewById<ImageButtonWithClickEffect>(R.id.toggleBtn)
        // Already in the requested state: with the toggle selected (open), a request to open
        // (toClosed=false) returns here.
        if (toggleBtn.isSelected == !toClosed) {
            return
        }

        val targetHeight: Int = if (toClosed) {
            0
        } else {
            context.resources.getDimension(R.dimen.team_message_input_project_list_height).toInt()
        }

        // The animation starts from the current measured height, so a toggle during a running
        // animation continues from where the list is.
        val currentHeight = findViewById<RecyclerView>(R.id.projectListView).height
        // Over 300 ms, each animation frame writes the interpolated value into layoutParams.height
        // and requests a new layout.
        val animator = ValueAnimator.ofInt(currentHeight, targetHeight).setDuration(300)
        animator.addUpdateListener {
            val value = it.animatedValue as Int

            findViewById<RecyclerView>(R.id.projectListView).layoutParams.height = value
            findViewById<RecyclerView>(R.id.projectListView).requestLayout()
        }
        animator.start()

        toggleBtn.isSelected = !toClosed

        val btnToggle = findViewById<ImageButtonWithClickEffect>(R.id.toggleBtn)
        // Open list shows ic_down and closed list shows ic_up.
        if (btnToggle.isSelected) {
            findViewById<ImageButtonWithClickEffect>(R.id.toggleBtn).setImageResource(R.drawable.ic_down)
        } else {
            findViewById<ImageButtonWithClickEffect>(R.id.toggleBtn).setImageResource(R.drawable.ic_up)
        }
    }

    private fun didTapSendText() {
        if (team.cloudId != null && team.cloudId == 0L) {
            UIHelper.showError(this.context, "这是一个示例小队，无法发送消息")

            return
        }

        val text = this.findViewById<EditText>(R.id.textView).text.trim()
        // Whitespace-only text is never sent.
        if (text.isNotEmpty()) {
            teamInputViewListener?.shouldSendText(text.toString())
        }
    }

    private fun didTapSendPhoto() {
        if (team.cloudId != null && team.cloudId == 0L) {
            UIHelper.showError(this.context, "这是一个示例小队，无法发送图片")

            return
        }

        teamInputViewListener?.didTapImageBtn()
    }

    private fun configureSendStatus() {
        //  设置发送图片/发送文字按钮的状态
        val text = findViewById<EditText>(R.id.textView).text.trim()
        // Exactly one of the two send buttons is visible: "  " trims to empty and shows the photo
        // button, "hi" shows the text button.
        if (text.isNotEmpty()) {
            findViewById<ImageButtonWithClickEffect>(R.id.sendPhotoBtn).visibility = View.GONE
            findViewById<ImageButtonWithClickEffect>(R.id.sendTextBtn).visibility = View.VISIBLE
        } else {
            findViewById<ImageButtonWithClickEffect>(R.id.sendTextBtn).visibility = View.GONE
            findViewById<ImageButtonWithClickEffect>(R.id.sendPhotoBtn).visibility = View.VISIBLE
        }
    }

    private fun initProjectList() {
        val layoutManager = LinearLayoutManager(context)
        findViewById<RecyclerView>(R.id.projectListView).layoutManager = layoutManager

        val adapter = TeamInputProjectAdapter(context)
        // The listener is set before configure(team), so any callback raised while the adapter
        // loads the team reaches this view.
        adapter.teamInputProjectAdapterListener = this
        findViewById<RecyclerView>(R.id.projectListView).adapter = adapter
        adapter.configure(team)

        findViewById<RecyclerView>(R.id.projectListView).itemAnimator = DefaultItemAnimator()
        val animator = findViewById<RecyclerView>(R.id.projectListView).itemAnimator
        (animator as SimpleItemAnimator).supportsChangeAnimations = false
    }
}
