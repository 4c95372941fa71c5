/*
 * Launches the app against the news-site server, waits for the articles and for the categories in
 * the dropdown, and prints the chosen category, the dropdown entries, and each article's title
 * with its trimmed description. It then draws the decor view into a bitmap and writes it out as a
 * PNG. SiteTestBase supplies the server and the waits, and native graphics mode lets the drawing
 * hold real pixels.
 */
package uk.co.telletor.EHReader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import uk.co.telletor.EHReader.models.Article;

/**
 * The start (README): launches the app against the news-site stand-in, prints what the screen
 * shows and saves a screenshot to target/start-screen.png. Not a test; run with -Dtest=StartApp.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends SiteTestBase {

    @Test
    public void start() throws Exception {
        ArticlesListViewActivity activity = launch();
        waitUntil(() -> list(activity).getVisibility() == View.VISIBLE && list(activity).getCount() > 0);
        activity.findViewById(R.id.categories_dropdown_trigger).performClick();
        ListAdapter categories = dropdown().getListView().getAdapter();
        waitUntil(() -> categories.getCount() > 0);
        // Gives Picasso a moment to deliver the thumbnails before the screenshot.
        Thread.sleep(1000);
        // With an always-true condition this just runs the main looper twice, delivering what
        // arrived during the sleep.
        waitUntil(() -> true);

        System.out.println("Category: " + ((TextView) activity.findViewById(R.id.categories_dropdown_label)).getText());
        StringBuilder dropdown = new StringBuilder("Dropdown:");
        for (int i = 0; i < categories.getCount(); i++) {
            // Builds "Dropdown: A, B, C", a space before the first entry and a comma before each
            // later one.
            dropdown.append(i == 0 ? " " : ", ").append(categories.getItem(i));
        }
        System.out.println(dropdown);
        dropdown().dismiss();
        ListView list = list(activity);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Skips adapter items that are not articles, such as a footer. The numbers follow
            // adapter positions, so skipped items still use up a number.
            if (item instanceof Article) {
                System.out.println((i + 1) + ". " + ((Article) item).getTitle() + " - " + ((Article) item).getDescription().trim());
            }
        }

        View screen = activity.getWindow().getDecorView();
        // Uses the size of the laid-out decor view. A zero width or height would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start-screen.png");
    }
}
