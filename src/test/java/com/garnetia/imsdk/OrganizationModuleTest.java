/*
 * Drives the organization, department and staff-search screens under Robolectric against a local
 * HTTP server with organization data mounted at "/organization". Before each test, setUp starts
 * the server and stores its URL in default shared preferences under "serverUrl", before any
 * activity is built; tearDown stops it. Rows that load from the server are awaited with
 * Wait.until, since they arrive on other threads. Navigation is checked by taking the next started
 * intent, often followed by building the target activity from that intent.
 */
package com.garnetia.imsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.drarodor.cloud2.Wait;
import com.drarodor.cloud2.server.HospitalServer;
import com.garnetia.imsdk.server.OrganizationServer;
import com.garnetia.imsdk.ui.view.activity.ChatActivity;
import com.garnetia.imsdk.ui.view.activity.DepartmentActivity;
import com.garnetia.imsdk.ui.view.activity.OrganizationActivity;
import com.garnetia.imsdk.ui.view.activity.SearchStaffActivity;
import com.tencent.TIMConversationType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The IM organization screens against the stand-in organization server. */
@RunWith(RobolectricTestRunner.class)
public class OrganizationModuleTest {

    /**
     * A new server per test, so no server state carries over between tests.
     */
    private HospitalServer server;

    @Before
    public void setUp() throws Exception {
        server = new HospitalServer();
        server.addContext("/organization", new OrganizationServer());
        // commit() writes synchronously, so the URL is in place before the first activity of the
        // test is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("serverUrl", server.url()).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Throws ClassCastException if the view with that id is not a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Each call removes the intent it returns. Null means nothing was started since the last call,
     * which the toast case depends on.
     */
    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void organizationShowsDepartmentsAndStaff() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrganizationActivity.class)
                .putExtra("organizationId", "ORG1").putExtra("organizationName", "市第一人民医院")
                .putExtra("departmentName", "全院");
        OrganizationActivity activity = Robolectric.buildActivity(OrganizationActivity.class, intent).setup().get();
        LinearLayout departments = activity.findViewById(R.id.ll_organization_department_item);
        ListView staff = activity.findViewById(R.id.lv_organization_listView);
        // Waits for both department rows to arrive from the server; the staff list is then
        // expected to be filled as well.
        Wait.until(() -> departments.getChildCount() == 2);
        // The title is organizationName and departmentName joined by a hyphen.
        assertEquals("市第一人民医院-全院", text(activity, R.id.tv_im_title));
        assertEquals("搜索市第一人民医院", text(activity, R.id.tv_organization_department_search_hint));
        assertEquals("内科", ((TextView) departments.getChildAt(0).findViewById(R.id.tv_organization_department_name)).getText().toString());
        assertEquals(2, staff.getAdapter().getCount());

        // A child organization opens on the organization screen, with its own people.
        departments.getChildAt(0).findViewById(R.id.rl_organization_department_item).performClick();
        // Tapping a department starts OrganizationActivity again, so the child intent is built
        // into a second screen that loads its own staff.
        Intent child = next(activity);
        assertEquals(OrganizationActivity.class.getName(), child.getComponent().getClassName());
        OrganizationActivity internal = Robolectric.buildActivity(OrganizationActivity.class, child).setup().get();
        ListView internalStaff = internal.findViewById(R.id.lv_organization_listView);
        // The child screen's single staff row loads asynchronously, like the parent's.
        Wait.until(() -> internalStaff.getAdapter().getCount() == 1);
        assertEquals("市第一人民医院-内科", text(internal, R.id.tv_im_title));
        internalStaff.performItemClick(null, 0, 0);
        assertEquals("chen003", next(internal).getStringExtra("identify"));
        // The search row passes isShowSearch="show", the extra that
        // searchPanelExpandsClearsAndCancels uses to open the search screen already expanded.
        activity.findViewById(R.id.rl_organization_search).performClick();
        assertEquals("show", next(activity).getStringExtra("isShowSearch"));

        // 李院长 has an IM account: a C2C chat opens; 赵护士 has none: a toast says so.
        staff.performItemClick(null, 0, 0);
        Intent chat = next(activity);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("li002", chat.getStringExtra("identify"));
        assertEquals(TIMConversationType.C2C, chat.getSerializableExtra("type"));
        assertEquals("李院长", chat.getStringExtra("remark"));
        // The chat screen takes its title from the remark extra.
        ChatActivity chatActivity = Robolectric.buildActivity(ChatActivity.class, chat).setup().get();
        assertEquals("李院长", text(chatActivity, R.id.tv_im_title));

        staff.performItemClick(null, 1, 1);
        // A null here shows that tapping a person without an IM account started no chat.
        assertEquals(null, next(activity));
        assertEquals("赵护士未开通即时通讯账号", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unknownOrganizationHidesDepartmentRows() throws Exception {
        // An organization id with no departmentName extra; the screen is expected to hide the
        // department container and its separator line.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrganizationActivity.class)
                .putExtra("organizationId", "ORG2").putExtra("organizationName", "市第二人民医院");
        OrganizationActivity activity = Robolectric.buildActivity(OrganizationActivity.class, intent).setup().get();
        // Polls for GONE instead of checking once, because the container is hidden only after the
        // server replies.
        Wait.until(() -> activity.findViewById(R.id.ll_organization_department_item).getVisibility() == View.GONE);
        assertEquals(View.GONE, activity.findViewById(R.id.view_department_line_1).getVisibility());
    }

    @Test
    public void departmentRowsOpenOrganization() {
        // Department rows exist right after setup with no server wait, three of them.
        DepartmentActivity activity = Robolectric.buildActivity(DepartmentActivity.class).setup().get();
        assertEquals("组织架构", text(activity, R.id.tv_im_title));
        LinearLayout rows = activity.findViewById(R.id.ll_department_department_item);
        assertEquals(3, rows.getChildCount());
        // The second row opens OrganizationActivity with departmentName "ABU".
        rows.getChildAt(1).findViewById(R.id.rl_organization_department_item).performClick();
        Intent organization = next(activity);
        assertEquals(OrganizationActivity.class.getName(), organization.getComponent().getClassName());
        assertEquals("ABU", organization.getStringExtra("departmentName"));

        activity.findViewById(R.id.rl_department_search).performClick();
        assertEquals(SearchStaffActivity.class.getName(), next(activity).getComponent().getClassName());
        ListView staff = activity.findViewById(R.id.lv_department_listView);
        // Tapping the first staff row here is expected to start ChatActivity directly.
        staff.performItemClick(null, 0, 0);
        assertEquals(ChatActivity.class.getName(), next(activity).getComponent().getClassName());
    }

    @Test
    public void searchPanelExpandsClearsAndCancels() {
        // With isShowSearch="show" the screen starts expanded: title bar hidden, search panel
        // shown.
        SearchStaffActivity expanded = Robolectric.buildActivity(SearchStaffActivity.class,
                new Intent().putExtra("isShowSearch", "show")).setup().get();
        assertEquals(View.GONE, expanded.findViewById(R.id.rl_im_title_bar).getVisibility());
        assertEquals(View.VISIBLE, expanded.findViewById(R.id.rl_organization_search_staff_hide).getVisibility());
        EditText box = expanded.findViewById(R.id.et_organization_search_staff);
        View clear = expanded.findViewById(R.id.iv_organization_search_clear);
        // The clear icon follows the box: hidden while it is empty, shown once text is typed.
        // Tapping it empties the box and hides the icon again.
        assertEquals(View.GONE, clear.getVisibility());
        box.setText("李");
        assertEquals(View.VISIBLE, clear.getVisibility());
        clear.performClick();
        assertEquals("", box.getText().toString());
        assertEquals(View.GONE, clear.getVisibility());
        // When the screen started expanded, cancel finishes it.
        expanded.findViewById(R.id.tv_organization_search_staff_cancal).performClick();
        assertTrue(expanded.isFinishing());

        // Without the extra the screen starts collapsed. Tapping the show row expands it, and
        // cancel then collapses it back without finishing the activity.
        SearchStaffActivity collapsed = Robolectric.buildActivity(SearchStaffActivity.class).setup().get();
        assertEquals(View.GONE, collapsed.findViewById(R.id.rl_organization_search_staff_hide).getVisibility());
        collapsed.findViewById(R.id.rl_organization_search_staff_show).performClick();
        assertEquals(View.GONE, collapsed.findViewById(R.id.rl_im_title_bar).getVisibility());
        collapsed.findViewById(R.id.tv_organization_search_staff_cancal).performClick();
        assertFalse(collapsed.isFinishing());
        assertEquals(View.VISIBLE, collapsed.findViewById(R.id.rl_im_title_bar).getVisibility());
        assertEquals(View.VISIBLE, collapsed.findViewById(R.id.rl_organization_search_staff_show).getVisibility());
    }

    @Test
    public void closeButtonClosesEveryRegisteredPage() {
        // All three pages are built in the same test before the close button is tapped.
        DepartmentActivity department = Robolectric.buildActivity(DepartmentActivity.class).setup().get();
        OrganizationActivity organization = Robolectric.buildActivity(OrganizationActivity.class).setup().get();
        SearchStaffActivity search = Robolectric.buildActivity(SearchStaffActivity.class).setup().get();
        assertEquals(View.VISIBLE, organization.findViewById(R.id.tv_im_close).getVisibility());
        // Closing from the organization page finishes it and the department page, but the search
        // page stays open.
        organization.findViewById(R.id.tv_im_close).performClick();
        assertTrue(department.isFinishing());
        assertTrue(organization.isFinishing());
        assertFalse(search.isFinishing());
    }
}
