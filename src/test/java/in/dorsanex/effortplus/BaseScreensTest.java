/*
 * Checks the small screens reached from the home screen's drawer against data seeded into a
 * provisioned device's database. Each drawer item must open its activity and show both its label
 * and one seeded value. Other tests retry an article download after a failed first try, leave the
 * quick tour, read two screen titles, and open a message so that it stops counting as unread.
 * context, host, server and settings come from ProvisionedDevice.
 */
package in.dorsanex.effortplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.Button;
import android.widget.ListView;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.ArticleDao;
import in.dorsanex.effortplus.dao.HolidayStore;
import in.dorsanex.effortplus.dao.MessageDao;
import in.dorsanex.effortplus.dao.NamedLocationDao;
import in.dorsanex.effortplus.host.DeviceHost;
import in.dorsanex.effortplus.host.Until;
import in.dorsanex.effortplus.model.Article;
import in.dorsanex.effortplus.model.ChatMessage;
import in.dorsanex.effortplus.model.Holiday;
import in.dorsanex.effortplus.model.NamedLocation;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.List;

/** The small screens of the home screen and the drawer, each with what the database holds. */
@RunWith(RobolectricTestRunner.class)
public class BaseScreensTest extends ProvisionedDevice {

    /**
     * Seeds a holiday, a root article, a child article tied to media id 77, one unread message, an
     * empty named location and the theme colour Indigo; the texts the tests expect come from these
     * values.
     */
    private void seed() throws Exception {
        provisioned();
        HolidayStore.getInstance(context).insert(Holiday.fromJson(new JSONObject("{id:1,title:'Diwali',desc:'Festival of lights',date:'2026-11-08'}"), context));
        ArticleDao articles = ArticleDao.getInstance(context);
        articles.save(Article.fromJson(new JSONObject("{articleId:1,title:'Root',deleted:false}"), context));
        articles.save(Article.fromJson(new JSONObject("{articleId:2,title:'Safety manual',description:'Site rules',parentId:1,mediaId:77,deleted:false}"), context));
        ChatMessage message = new ChatMessage();
        message.setId(5L);
        message.setText("Team meeting at 5 pm");
        MessageDao.getInstance(context).saveMessage(message, null);
        NamedLocationDao.getInstance(context).save(new NamedLocation(), null);
        settings().setString("LocalThemeColor", "Indigo");
    }

    /** Opens a drawer item of the home screen and returns the screen it opened. */
    private Activity fromDrawer(HomeActivity home, String item) {
        ListView drawer = (ListView) home.findViewById(R.id.drawerList);
        for (int i = 0; i < drawer.getCount(); i++) {
            // Each drawer entry is an Object array whose element 1 is the shown label, and entries
            // are matched by exact label.
            if (item.equals(((Object[]) drawer.getItemAtPosition(i))[1])) {
                // The view argument is null and the id equals the position; the current activity
                // after settling is taken to be the opened screen.
                drawer.performItemClick(null, i, i);
                host.settle();
                return host.current();
            }
        }
        // Reached only when no entry has the label, so a renamed item fails here rather than at a
        // later assertion.
        throw new AssertionError("no drawer item " + item);
    }

    @Test
    public void eachScreenOpensFromTheHomeDrawerWithItsData() throws Exception {
        seed();
        HomeActivity home = host.launch(HomeActivity.class, new Intent(context, HomeActivity.class));
        Until.asyncTasksDone();
        // Each row holds the drawer label, the activity class it must open, and a text that screen
        // must show besides the label.
        Object[][] expected = {
                {"Holidays", HolidaysActivity.class, "Festival of lights"},
                {"Knowledge base", ArticlesActivity.class, "Safety manual"},
                {"Messages", MessagesActivity.class, "Team meeting at 5 pm"},
                {"Named locations", LocationsActivity.class, "Sync pending"},
                {"Settings", SettingsActivity.class, "Indigo"},
                {"Help", HelpActivity.class, "Quick tour"}};
        for (Object[] e : expected) {
            Activity screen = fromDrawer(home, (String) e[0]);
            assertEquals(e[1], screen.getClass());
            List<String> texts = DeviceHost.visibleTexts(screen);
            assertTrue(e[0] + ": " + texts, texts.contains(e[2]) && texts.contains(e[0]));
            // Each opened screen is closed and settled before the next item is clicked.
            screen.finish();
            host.settle();
        }
    }

    /** A download the server cannot serve is given up and asked for again; once it has the file, the open article offers to open it. */
    @Test
    public void anArticleDownloadsAndThenOffersToOpen() throws Exception {
        seed();
        // External storage is reported as mounted before the article screen starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ArticlesActivity screen = host.launch(ArticlesActivity.class, new Intent(context, ArticlesActivity.class));
        DeviceHost.tap(screen, "Safety manual");
        // the server has no file yet: the download is given up, and the user may ask again
        DeviceHost.tap(screen, "Download");
        host.settle();
        Button button = (Button) screen.findViewById(R.id.articleOpenButton);
        assertEquals("Download failed, retry", button.getText().toString());
        assertTrue(button.isEnabled());
        // the company's file on the server (the stand-in keeps media by id)
        server.holdMedia(77L, "%PDF-1.4 Site rules".getBytes(), "application/pdf", "rules.pdf");
        // The button's label has changed, so it is tapped by its retry text.
        DeviceHost.tap(screen, "Download failed, retry");
        host.settle();
        assertEquals("Open", button.getText().toString());
    }

    /** The quick tour is left by its Skip button; the Forms and Month planner screens carry their titles. */
    @Test
    public void theQuickTourIsLeftBySkipAndScreensCarryTheirTitles() throws Exception {
        provisioned();
        QuickTourActivity tour = host.launch(QuickTourActivity.class, new Intent(context, QuickTourActivity.class));
        DeviceHost.tap(tour, "Skip tour");
        // isFinishing is checked right after the tap, with no settling in between.
        assertTrue(tour.isFinishing());
        // Each title is read from the support action bar of the activity that launch returns.
        assertEquals("Forms", String.valueOf(host.launch(AdvancedFormsActivity.class, AdvancedFormsActivity.createIntent(context, AdvancedFormsActivity.StartTab.ALL, 0L)).getSupportActionBar().getTitle()));
        assertEquals("Month planner", String.valueOf(host.launch(MonthPlanner.class, new Intent(context, MonthPlanner.class)).getSupportActionBar().getTitle()));
    }

    @Test
    public void aMessageOpensFromTheListAndIsThenRead() throws Exception {
        seed();
        // seed saved one message, so one is unread before the list opens.
        assertEquals(1, MessageDao.getInstance(context).countUnread());
        MessagesActivity list = host.launch(MessagesActivity.class, new Intent(context, MessagesActivity.class));
        ListView rows = (ListView) list.findViewById(R.id.list);
        // Clicks the first row with its adapter id, as a touch on the list would.
        rows.performItemClick(null, 0, rows.getItemIdAtPosition(0));
        host.settle();
        Activity message = host.current();
        assertTrue(String.valueOf(message), message instanceof MessageActivity);
        assertTrue(DeviceHost.visibleTexts(message).toString(), DeviceHost.visibleTexts(message).contains("Team meeting at 5 pm"));
        assertEquals(0, MessageDao.getInstance(context).countUnread());
    }
}
