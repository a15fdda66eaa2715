/*
 * Rules the friend-circle jobs rest on beyond MomentCache's merge: a post the site says is no
 * longer visible leaves the feed when it is liked, and a failed fetch keeps the rows shown.
 */
package com.galsarex.toolkit;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galsarex.stubs.Friends;
import com.galsarex.stubs.Site;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

@RunWith(ToolkitRunner.class)
public class MomentsRulesTest {
    @Test public void gonePostLeavesOnLikeAndAFailedFetchKeepsTheRows() throws Exception {
        MainActivity a = MomentsJobsTest.friends();
        Friends.Post gone = MomentsJobsTest.post("bob", "将被隐藏", "2025-01-01T00:00:01.000Z");
        MomentsJobsTest.post("bob", "还在", "2025-01-01T00:00:02.000Z");
        MomentsJobsTest.moments(a);
        gone.status = "hidden";
        Drive.click(a, "♡  0", 1);
        Drive.until(() -> "这条内容已不可见。".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(Drive.shows(a, "将被隐藏"));
        Site.sessions.clear();
        Drive.click(a, "刷新");
        Drive.until(() -> Drive.shows(a, "暂未同步，显示本机缓存"));
        assertTrue(Drive.shows(a, "还在"));
    }
}
