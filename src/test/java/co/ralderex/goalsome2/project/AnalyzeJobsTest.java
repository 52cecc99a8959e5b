/*
 * Tests the summary screen's charts for all projects and for one chosen project, the Progress
 * tab's report in Main, and the order that TagService gives tags. Data is set up through the
 * ProjectTestBase helpers, which call the API directly. The screens are then launched, and each
 * check waits with waitUntil because the charts and labels fill in only after their loads answer.
 * The last test needs no signed-in user. It uses only TagService's saved tags and its sort rule.
 */
package co.ralderex.goalsome2.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import co.ralderex.goalsome2.Model.Common.appUtils.UserUtils;
import co.ralderex.goalsome2.Model.Entity.Persistent.Project;
import co.ralderex.goalsome2.Model.Entity.Temporary.ProjectTag;
import co.ralderex.goalsome2.Model.Service.ProjectService;
import co.ralderex.goalsome2.Model.Service.TagService;
import co.ralderex.goalsome2.R;
import co.ralderex.goalsome2.View.Main.MainActivity;
import co.ralderex.goalsome2.View.Project.ProjectCreateActivity;
import co.ralderex.goalsome2.View.Project.ProjectSummaryActivity;

/** D1 analysis of all projects and of one; D2 the Progress tab's report; the tag order the rank tabs rest on. */
public class AnalyzeJobsTest extends ProjectTestBase {

    /**
     * Casts the view to TextView, so the id must name a TextView or a subclass, or the cast
     * throws.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Adds up the Y values of the first data set only. Callers first wait for getData() to be
     * non-null, because it is null until the chart's load answers.
     */
    private static float sum(BarChart chart) {
        float s = 0;
        for (int i = 0; i < chart.getData().getDataSets().get(0).getEntryCount(); i++) s += chart.getData().getDataSets().get(0).getEntryForIndex(i).getY();
        return s;
    }

    /**
     * Waits until ProjectService holds exactly this many projects before pressing summaryBtn, so
     * the summary opens with every saved project loaded. openNext fails the test unless the tap
     * started ProjectSummaryActivity.
     */
    private static ProjectSummaryActivity openSummary(int projects) {
        MainActivity main = launch(MainActivity.class);
        waitUntil(() -> ProjectService.INSTANCE.getMyProjects() != null && ProjectService.INSTANCE.getMyProjects().size() == projects);
        main.findViewById(R.id.summaryBtn).performClick();
        return openNext(main, ProjectSummaryActivity.class);
    }

    /**
     * Tapping categoryLabel opens a PowerMenu that lists the projects, and clickMenu taps the one
     * with this title. The wait on the label's text is needed because the switch to that project
     * finishes asynchronously.
     */
    private static void choose(ProjectSummaryActivity summary, String name) {
        summary.findViewById(R.id.categoryLabel).performClick();
        settle();
        clickMenu(name);
        waitUntil(() -> name.equals(text(summary.getWindow().getDecorView(), R.id.categoryLabel)));
    }

    @Test
    public void d1_analysisOfAllProjectsAndOfOne() throws Exception {
        // Saves two projects, a timed one and an untimed one, and checks in only on the first. The
        // all-projects score chart should then hold that one project's points.
        signIn("d1");
        Project read = saveProject("阅读", true);
        saveProject("写日记", false);
        checkIn(read.cloudId);
        // The score is read after the check-in, so it includes the points that check-in earned.
        long score = fetch(read.cloudId).score;
        ProjectSummaryActivity summary = openSummary(2);
        BarChart scores = summary.findViewById(R.id.chartScore);
        waitUntil(() -> scores.getData() != null);
        // The all-projects chart has seven bars, and their sum should equal the one checked-in
        // project's score, within a tolerance of 0.01 for the float sum.
        assertEquals(7, scores.getData().getDataSets().get(0).getEntryCount());
        assertEquals(score, sum(scores), 0.01f);
        // The settings button stays hidden while the summary covers all projects. The next test
        // shows it acting on a chosen project.
        assertEquals(View.GONE, summary.findViewById(R.id.settingBtn).getVisibility());

        choose(summary, "阅读");
        View root = summary.getWindow().getDecorView();
        // Expects 1 check-in against a count of 10. saveProject sets no duration, so the 10 comes
        // from the saved project.
        assertEquals("1/10", text(root, R.id.progressLabel));
        assertEquals("" + score, text(root, R.id.projectScoreLabel));
        LineChart times = summary.findViewById(R.id.chartTweetCreated);
        waitUntil(() -> times.getData() != null);
        // One point on the check-in time line, matching the single check-in.
        assertEquals(1, times.getData().getDataSets().get(0).getEntryCount());
        assertEquals(View.VISIBLE, summary.findViewById(R.id.chartTotalSeconds).getVisibility());
        summary.findViewById(R.id.allTab).performClick();
        BarChart seconds = summary.findViewById(R.id.chartTotalSeconds);
        // The wait also requires the label to still read the chosen project, which shows that
        // switching to the all-time period keeps the project selection.
        waitUntil(() -> seconds.getData() != null && "阅读".equals(text(root, R.id.categoryLabel)));
        assertTrue(seconds.getData().getDataSets().get(0).getEntryCount() >= 7);
    }

    @Test
    public void d1_projectMenuActsOnTheChosenProject() {
        // Each loop pass chooses a project, opens its menu and picks edit. The intent's "project"
        // extra is fastjson text of a Project, and its name must be the chosen one.
        // getNextStartedActivity removes the intent it returns, so each pass reads the intent its
        // own tap started.
        signIn("d1m");
        saveProject("弹琴", false);
        saveProject("画画", false);
        ProjectSummaryActivity summary = openSummary(2);
        for (String name : Arrays.asList("弹琴", "画画")) {
            choose(summary, name);
            summary.findViewById(R.id.settingBtn).performClick();
            settle();
            clickMenu("编辑项目");
            String extra = org.robolectric.Shadows.shadowOf(summary).getNextStartedActivity().getStringExtra("project");
            assertEquals(name, JSON.parseObject(extra, Project.class).name);
        }
    }

    @Test
    public void d2_progressTabReport() {
        signIn("d2");
        Project p = saveProject("慢跑", false);
        checkIn(p.cloudId);
        // Main is launched only after the check-in, so the report it loads already includes that
        // check-in.
        MainActivity main = launch(MainActivity.class);
        main.findViewById(R.id.progressLayout).performClick();
        settle();
        ViewGroup tabs = main.findViewById(R.id.progressTab);
        ViewPager pages = main.findViewById(R.id.progressViewPager);
        View projectTab = null;
        // Finds the project tab by its label among the tab strip's touchable views. If no label
        // matches, projectTab stays null.
        for (View v : tabs.getTouchables()) if (v instanceof TextView && "项目".contentEquals(((TextView) v).getText())) projectTab = v;
        projectTab.performClick();
        settle();
        // Tapping that tab moves the pager to page index 1.
        assertEquals(1, pages.getCurrentItem());
        // The "# Tips" line appears once the report has rendered, so the other texts are read only
        // after it.
        waitUntil(() -> texts(pages).contains("# Tips"));
        List<String> shown = texts(pages);
        assertTrue(shown.toString(), shown.contains("随着狗剩的使用, 这里会出现更多有用的信息"));
        // The report shows the current user's score and check-in count as plain text, compared
        // here with the values that UserUtils holds.
        assertTrue(shown.contains("" + UserUtils.INSTANCE.getCurrent().score));
        assertTrue(shown.contains("" + UserUtils.INSTANCE.getCurrent().tweetCount));
    }

    @Test
    public void rankTagsPutMineFirstAndKeepTheRestInOrder() {
        // Marks tags 7 and 3 as the user's own by saving a project whose tagIds holds them, in
        // "#id#" form, as a JSON array.
        Project p = new Project();
        p.tagIds = "[\"#7#\",\"#3#\"]";
        TagService.INSTANCE.saveMyTags(Arrays.asList(p));
        List<ProjectTag> tags = new ArrayList<>();
        for (long id = 1; id <= 40; id++) {
            ProjectTag t = new ProjectTag();
            t.cloudId = id;
            tags.add(t);
        }
        // as RankAdapter orders the tag buttons
        tags.sort((a, b) -> TagService.INSTANCE.tagSortRule(b, a));
        List<Long> ids = new ArrayList<>();
        for (ProjectTag t : tags) ids.add(t.cloudId);
        // The user's tags come first in ascending id order, even though they were saved as 7 then
        // 3. All other tags keep ascending order, so id 40 is last, at index 39.
        assertEquals(Arrays.asList(3L, 7L, 1L, 2L, 4L, 5L, 6L, 8L), ids.subList(0, 8));
        assertEquals(Long.valueOf(40), ids.get(39));
    }
}
