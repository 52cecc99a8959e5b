/*
 * Shows a user's profile, which arrives as a JSON string extra named "user", in a header and a
 * two-page pager of tweets and projects. onCreate parses that extra and then either shows an error
 * and finishes or calls initView. initView wires the navigation bar, the tab view and the chat and
 * avatar click handlers, then calls initListView to attach the pager adapter. The tab view and the
 * pager are kept in step both ways: choosing a tab moves the pager in onTabSelected, and a page
 * change updates the tab's status in onPageSelected.
 */
package co.ralderex.goalsome2.View.User

import android.os.Bundle

import androidx.viewpager.widget.ViewPager

import co.ralderex.goalsome2.Model.Common.appUtils.UserUtils
import co.ralderex.goalsome2.Model.Entity.Temporary.User
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.BaseActivity
import co.ralderex.goalsome2.View.Common.PageHelper
import co.ralderex.goalsome2.View.Common.UIHelper

import com.alibaba.fastjson.JSON
import com.stfalcon.frescoimageviewer.ImageViewer

import kotlinx.android.synthetic.main.activity_user_info.*

class UserInfoActivity : BaseActivity(), UserInfoTabView.OnUserInfoTabSelectedListener, ViewPager.OnPageChangeListener {

    // Assigned in onCreate before initView runs, and read later by the click handlers and the
    // pager adapter.
    private lateinit var user: User

    /**
     * viewPagerView滚动响应事件
     *
     * @param position
     */
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    /**
     * viewPagerView切换响应事件
     *
     * @param viewIndex
     */
    override fun onPageSelected(viewIndex: Int) {
        // Page 0 maps to the tweet tab and any other index to the project tab, matching the
        // indices used in onTabSelected.
        if (viewIndex == 0) {
            tabView.switchTabStatusOnly(UserInfoTabView.TAB_TAG.TWEET)
        } else {
            tabView.switchTabStatusOnly(UserInfoTabView.TAB_TAG.PROJECT)
        }
    }

    /**
     * viewPagerView滚动状态响应事件
     *
     * @param state
     */
    override fun onPageScrollStateChanged(state: Int) {

    }

    /**
     * tab切换
     *
     * @param tab
     */
    override fun onTabSelected(tab: UserInfoTabView.TAB_TAG) {
        when (tab) {
            // Every tab other than TWEET goes to page 1, so the pager only ever uses indices 0 and
            // 1.
            UserInfoTabView.TAB_TAG.TWEET -> infoViewPager.setCurrentItem(0, true)
            else -> infoViewPager.setCurrentItem(1, true)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_info)

        val userJsonString = intent.getStringExtra("user")
        user = JSON.parseObject(userJsonString, User::class.java) ?: User()

        // On this path initView is never called, so no views or listeners are set up before
        // finish.
        if (userJsonString.isNullOrEmpty() || user.cloudId == null) {
            UIHelper.showError(this, "找不到该用户")
            finish()
        } else {
            initView()
        }
    }

    /**
     * 初始化View
     */
    private fun initView() {
        this.navigationBar.configureTitle("用户信息")
        this.navigationBar.hideCompleteBtn()
        this.navigationBar.showBackBtn()
        this.navigationBar.setOnBarButtonClickedListener(this)
        this.tabView.onUserInfoTabSelectedListener = this

        this.faceView.setImageURI(user.faceUrl)

        this.usernameLabel.text = user.username

        this.levelView.text = user.level


        // principle wins over jobName; if both are null or empty, jobView keeps whatever the
        // layout gave it.
        if (user.principle != null && user.principle.isNotEmpty()) {
            jobView.text = user.principle
        } else if (user.jobName != null && user.jobName.isNotEmpty()) {
            jobView.text = user.jobName
        }

        this.chatBtn.setOnClickListener {
            val cloudId = this.user.cloudId
            val currentUser = UserUtils.current!!
            // Compares against the signed-in user's cloudId so that the chat screen is never
            // opened for oneself.
            if (cloudId == currentUser.cloudId) {
                UIHelper.showError(this, "无法给自己发消息")
            } else {
                PageHelper.openChatView(this, this.user)
            }
        }

        this.faceView.setOnClickListener {
            // 查看用户头像大图

            val urls = ArrayList<String>()
            // The viewer gets a one-item list and starts at index 0, so it shows only this avatar.
            urls.add(this.user.faceUrl)

            ImageViewer.Builder(this, urls).setStartPosition(0).show()
        }


        this.initListView()
    }

    /**
     * 初始化列表
     */
    private fun initListView() {
        // 配置用户信息的ViewPager
        infoViewPager.setOnPageChangeListener(this)
        // The adapter gets 2 pages, which matches the 0 and 1 indices used by the tab and page
        // callbacks.
        val userInfoViewAdapter = UserInfoViewAdapter(2, this.user)
        infoViewPager.adapter = userInfoViewAdapter
    }
}
