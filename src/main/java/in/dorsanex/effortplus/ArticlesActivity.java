/*
 * Browses a tree of cached articles in one screen by swapping a folder list and a single-article
 * pane. Tapping a row without a media id makes it the current folder and reloads the list. Tapping
 * a row with media shows that article. The article field is the shared state: while it is non-null
 * the article pane is visible. onResume and the download broadcast both re-read it from ArticleDao
 * so its button follows the download state. Back and Up close the article first, then climb one
 * folder per press through getParentId until the root, then leave the screen.
 */
package in.dorsanex.effortplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.ArticleDao;
import in.dorsanex.effortplus.model.Article;

import java.io.File;

/**
 * The knowledge base: ArticlesFragment lists one folder of the article tree (folders have no
 * media), ViewArticleFragment shows one article and downloads or opens its file. Back goes from
 * the article to its folder and up the tree.
 */
public class ArticlesActivity extends ThemedActivity {
    private ArticleDao articleDao;
    private SimpleCursorAdapter adapter;
    /**
     * rootId is read once in onCreate; folderId starts there and is the parent_id that loadFolder
     * lists.
     */
    private Long rootId, folderId;
    private Article article;
    private View listView, articleView;
    /** A download the service has finished (or given up on) changes the shown article's button. */
    private final BroadcastReceiver downloadDone = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // While the folder list shows, article is null, so a finished download changes nothing
            // on screen.
            if (article != null) {
                showArticle(articleDao.findById(article.getArticleId()));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_articles);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(screenTitle());
        articleDao = ArticleDao.getInstance(getApplicationContext());
        rootId = articleDao.getRootId();
        folderId = rootId;
        listView = findViewById(R.id.articlesFragment);
        articleView = findViewById(R.id.viewArticleFragment);
        ListView list = (ListView) findViewById(R.id.articlesList);
        list.setEmptyView(findViewById(R.id.articlesEmptyView));
        // Starts with no cursor; loadFolder, run from onResume, supplies one. The query must
        // select _id, because SimpleCursorAdapter needs it and it becomes the id handed to
        // onItemClick.
        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
                new String[]{"title", "description"}, new int[]{android.R.id.text1, android.R.id.text2}, 0);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // id is the _id of the tapped row, so the full Article is fetched by it.
                Article clicked = articleDao.findById(id);
                // A row with no media id is treated as a folder, not an openable article.
                if (clicked.getMediaId() == null) {
                    folderId = id;
                    loadFolder();
                } else {
                    showArticle(clicked);
                }
            }
        });
        findViewById(R.id.articleOpenButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openOrDownload();
            }
        });
        // Opens on the folder list with no article selected.
        showArticle(null);
        // Registered here and unregistered in onDestroy, so it stays active across pause and
        // resume.
        LocalBroadcastManager.getInstance(this).registerReceiver(downloadDone, new IntentFilter("in.dorsanex.effortplus.article_download_done"));
    }

    private String screenTitle() {
        String title = getIntent().getStringExtra("title");
        // A missing or empty "title" extra falls back to the fixed heading.
        return TextUtils.isEmpty(title) ? "Knowledge base" : title;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-querying on every resume picks up articles synced or deleted while the screen was
        // away.
        loadFolder();
        if (article != null) {
            showArticle(articleDao.findById(article.getArticleId()));
        }
    }

    private void loadFolder() {
        // changeCursor closes the previous cursor. Rows with deleted 'true' are hidden, and a NULL
        // deleted counts as present. "media_id IS NOT NULL" sorts as 0 for folders and 1 for
        // articles, so folders come first, each group ordered by title.
        adapter.changeCursor(CacheManager.getInstance(getApplicationContext()).getCache().rawQuery(
                "SELECT _id, title, description FROM articles WHERE parent_id = ? AND (deleted IS NULL OR deleted != 'true')"
                        + " ORDER BY media_id IS NOT NULL, title", new String[]{String.valueOf(folderId)}));
        // The path label is blank at the root, or when the folder row cannot be found.
        Article folder = folderId == null ? null : articleDao.findById(folderId);
        ((TextView) findViewById(R.id.articlePathTextView)).setText(folder == null || AppUtils.areEqual(folderId, rootId)
                ? null : folder.getTitle());
    }

    /** Shows one article, or the folder list when null. */
    private void showArticle(Article shown) {
        // Set before the views change, so the receiver and onBackPressed see which mode is
        // showing.
        article = shown;
        listView.setVisibility(shown == null ? View.VISIBLE : View.GONE);
        articleView.setVisibility(shown == null ? View.GONE : View.VISIBLE);
        if (shown == null) {
            return;
        }
        ((TextView) findViewById(R.id.articleTitleTextView)).setText(shown.getTitle());
        ((TextView) findViewById(R.id.articleDescriptionTextView)).setText(shown.getDescription());
        // With both parts the line reads "By <name>, modified <date>". With only a time it reads
        // "modified <date>", with no leading comma.
        StringBuilder details = new StringBuilder();
        if (!TextUtils.isEmpty(shown.getCreatedByName())) {
            details.append("By ").append(shown.getCreatedByName());
        }
        if (shown.getRemoteModificationTime() != null) {
            details.append(details.length() > 0 ? ", " : "").append("modified ")
                    .append(AppUtils.getDateTimeFormat(this).format(shown.getRemoteModificationTime()));
        }
        ((TextView) findViewById(R.id.articleDetailsTextView)).setText(details);
        Button button = (Button) findViewById(R.id.articleOpenButton);
        // A null flag counts as not requested.
        boolean requested = shown.getDownloadRequested() != null && shown.getDownloadRequested();
        // a requested download runs until the service gives up on it (five failures); then the user may ask again
        boolean downloading = requested && articleDao.hasPendingDownload(this, shown.getArticleId());
        // Four states. A local file gives "Open". A pending download gives "Downloading 40%" and a
        // disabled button. Requested but no longer pending gives the retry text. Anything else
        // gives "Download".
        button.setEnabled(hasLocalFile(shown) || !downloading);
        button.setText(hasLocalFile(shown) ? "Open" : downloading
                ? "Downloading" + (shown.getTransferPercentage() == null ? "" : " " + shown.getTransferPercentage() + "%")
                : requested ? "Download failed, retry" : "Download");
    }

    private boolean hasLocalFile(Article a) {
        // A stored path whose file was removed counts as no file, so the button offers the
        // download again.
        return !TextUtils.isEmpty(a.getLocalMediaPath()) && new File(a.getLocalMediaPath()).exists();
    }

    private void openOrDownload() {
        if (hasLocalFile(article)) {
            File file = new File(article.getLocalMediaPath());
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Build.VERSION.SDK_INT >= 24
                    ? FileProvider.getUriForFile(this, "in.dorsanex.effortaeoncredit.fileprovider", file)
                    : android.net.Uri.fromFile(file), article.getMimeType());
            // Lets the viewing app read the content URI it is handed.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                startActivity(intent);
            } catch (android.content.ActivityNotFoundException e) {
                Toast.makeText(this, "No app on this device can open this file.", Toast.LENGTH_LONG).show();
            }
            return;
        }
        // The request flag is saved and the failure count cleared before the service is started.
        // This gives a retried article a fresh set of attempts.
        article.setDownloadRequested(true);
        articleDao.save(article);
        articleDao.resetDownloadFailures(article.getArticleId());
        BackgroundFileTransferService.enqueue(getApplicationContext(), new Intent(getApplicationContext(), BackgroundFileTransferService.class));
        // Redraws at once so the button shows the download as pending.
        showArticle(article);
    }

    @Override
    public void onBackPressed() {
        // Back order: close the open article, then go up a folder, then leave the screen.
        if (article != null) {
            showArticle(null);
        } else if (folderId != null && !AppUtils.areEqual(folderId, rootId)) {
            // Moves one level up the tree; loadFolder re-queries and retitles the path.
            folderId = articleDao.getParentId(folderId);
            loadFolder();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadDone);
        // Closes the last folder cursor along with the screen.
        adapter.changeCursor(null);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up goes through the same steps as Back, so it climbs the tree instead of finishing
            // straight away.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
