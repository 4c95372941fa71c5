/*
 * Each test works inside one write transaction that begin opens and cancel discards, so nothing
 * one test writes reaches the next. GRAPH holds one resource with one article and one category,
 * and check asserts every field of that graph after it is built from a JSONObject or a JsonReader
 * stream. Other tests replace link lists through setters, copy a standalone graph in, and build
 * raw tables to see how validateTable judges them.
 */
package io.realm;

import android.util.JsonReader;

import io.realm.exceptions.RealmMigrationNeededException;
import io.realm.internal.ColumnType;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.Table;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.co.telletor.EHReader.models.Article;
import uk.co.telletor.EHReader.models.Category;
import uk.co.telletor.EHReader.models.URLDownloaded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The generated proxies and RealmJsonImpl: JSON mapping, copying and schema validation.
 */
@RunWith(RobolectricTestRunner.class)
public class RealmProxiesTest {

    private static final long DATE = 1420070400000L;
    private static final long UPDATED = 1420070400123L;
    /**
     * Written with single quotes for readability; replace turns them into the double quotes JSON
     * needs. Every field holds a distinct value, so a swapped field would show.
     */
    private static final String GRAPH = ("{'url':'http://eh.test/a','articles':[{'id':7,'title':'Title',"
            + "'content':'Body','author':'Ann','description':'Desc','thumbnail':'t.jpg','image':'i.jpg',"
            + "'url':'http://eh.test/p/7','date':" + DATE + ",'postOrder':3,'categories':[{'id':5,"
            + "'label':'News','menuOrder':2,'lastUpdated':" + UPDATED + "}]}],'mimeType':'text/html',"
            + "'encoding':'UTF-8','downloaded':true}").replace('\'', '"');

    private Realm realm;

    @Before
    public void begin() {
        realm = Realm.getInstance(RuntimeEnvironment.getApplication());
        realm.beginTransaction();
    }

    @After
    public void cancel() {
        // Cancelling rather than committing discards every write, including objects made with
        // createObject.
        realm.cancelTransaction();
    }

    /**
     * encoding is a parameter because the stream test nulls that key and expects an empty string
     * back.
     */
    private static void check(URLDownloaded u, String encoding) {
        assertEquals(Arrays.asList("http://eh.test/a", "text/html", encoding),
                Arrays.asList(u.getUrl(), u.getMimeType(), u.getEncoding()));
        assertTrue(u.getDownloaded());
        assertEquals(1, u.getArticles().size());
        Article a = u.getArticles().get(0);
        assertEquals(Arrays.asList("Title", "Body", "Ann", "Desc", "t.jpg", "i.jpg", "http://eh.test/p/7"),
                Arrays.asList(a.getTitle(), a.getContent(), a.getAuthor(), a.getDescription(),
                        a.getThumbnail(), a.getImage(), a.getUrl()));
        // List equality compares boxed values with equals, so the element types must match on both
        // sides: Integer, Integer, then Long.
        assertEquals(Arrays.asList(7, 3, DATE), Arrays.asList(a.getId(), a.getPostOrder(), a.getDate().getTime()));
        assertEquals(1, a.getCategories().size());
        Category c = a.getCategories().get(0);
        assertEquals(Arrays.<Object>asList(5, "News", 2, UPDATED),
                Arrays.<Object>asList(c.getId(), c.getLabel(), c.getMenuOrder(), c.getLastUpdated()));
    }

    @Test
    public void jsonObjectBuildsTheWholeGraph() throws Exception {
        check(realm.createObjectFromJson(URLDownloaded.class, new JSONObject(GRAPH)), "UTF-8");
    }

    @Test
    public void jsonStreamSkipsNullsAndUnknownKeys() throws Exception {
        JSONObject json = new JSONObject(GRAPH);
        // A JSON null for this string field is skipped, so encoding reads back as the empty
        // string, not null.
        json.put("encoding", JSONObject.NULL);
        // The unknown key's value nests an array and an object, so the reader must skip the whole
        // value without losing its place in the stream.
        json.getJSONArray("articles").getJSONObject(0).put("unknown", new JSONObject("{\"a\":[1,{}]}"));
        JsonReader reader = new JsonReader(new StringReader(json.toString()));
        check(new RealmJsonImpl().createUsingJsonStream(URLDownloaded.class, realm, reader), "");
    }

    @Test
    public void listSettersReplaceTheStoredLinks() throws Exception {
        URLDownloaded u = realm.createObjectFromJson(URLDownloaded.class, new JSONObject(GRAPH));
        Article article = u.getArticles().get(0);
        RealmList<Article> articles = new RealmList<Article>();
        articles.add(realm.createObject(Article.class));
        articles.get(0).setId(8);
        // Setting a new list on a managed object replaces the stored links, so the article built
        // from GRAPH drops out of the list.
        u.setArticles(articles);
        RealmList<Category> categories = new RealmList<Category>();
        categories.add(realm.createObject(Category.class));
        article.setCategories(categories);
        // Expected 1 and 8: one article, the new one. Then 1 and 0: one category, a fresh one
        // whose id is still the int default.
        assertEquals(Arrays.asList(1, 8, 1, 0), Arrays.asList(u.getArticles().size(), u.getArticles().get(0).getId(),
                article.getCategories().size(), article.getCategories().get(0).getId()));
    }

    @Test
    public void copyOrUpdateCopiesStandaloneGraphAndKeepsManagedObjects() {
        Category c = new Category();
        c.setId(5);
        c.setLabel("News");
        c.setMenuOrder(2);
        c.setLastUpdated(UPDATED);
        Article a = new Article();
        a.setId(7);
        a.setTitle("Title");
        a.setContent("Body");
        a.setAuthor("Ann");
        a.setDescription("Desc");
        a.setThumbnail("t.jpg");
        a.setImage("i.jpg");
        a.setUrl("http://eh.test/p/7");
        a.setDate(new Date(DATE));
        a.setPostOrder(3);
        a.setCategories(new RealmList<Category>());
        a.getCategories().add(c);
        URLDownloaded u = new URLDownloaded();
        u.setUrl("http://eh.test/a");
        u.setMimeType("text/html");
        u.setEncoding("UTF-8");
        u.setDownloaded(true);
        u.setArticles(new RealmList<Article>());
        u.getArticles().add(a);

        // u and its children are standalone, so the result is a different, managed copy; false
        // turns updating off.
        URLDownloaded copy = URLDownloadedRealmProxy.copyOrUpdate(realm, u, false, new HashMap<RealmObject, RealmObject>());
        assertNotSame(u, copy);
        check(realm.where(URLDownloaded.class).findFirst(), "UTF-8");
        // Passing an object this realm already manages returns it unchanged, and the counts of 1
        // below show neither call duplicated a record.
        assertSame(copy, URLDownloadedRealmProxy.copyOrUpdate(realm, copy, false, new HashMap<RealmObject, RealmObject>()));
        assertEquals(Arrays.asList(1L, 1L, 1L), Arrays.asList(realm.where(URLDownloaded.class).count(),
                realm.where(Article.class).count(), realm.where(Category.class).count()));
    }

    @Test(expected = RealmMigrationNeededException.class)
    public void validateTableNeedsMigrationWithoutTable() {
        // A fresh transaction has no table for the model, so validation asks for a migration
        // instead of checking columns.
        URLDownloadedRealmProxy.validateTable(new ImplicitTransaction());
    }

    @Test
    public void validateTableRejectsWrongColumnType() {
        ImplicitTransaction transaction = new ImplicitTransaction();
        Table table = transaction.getTable("class_Category");
        // Only id has the wrong type, string instead of integer, while the other three columns
        // match, so the error must name 'id'.
        table.addColumn(ColumnType.STRING, "id");
        table.addColumn(ColumnType.STRING, "label");
        table.addColumn(ColumnType.INTEGER, "menuOrder");
        table.addColumn(ColumnType.INTEGER, "lastUpdated");
        try {
            CategoryRealmProxy.validateTable(transaction);
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("'id'"));
        }
    }
}
