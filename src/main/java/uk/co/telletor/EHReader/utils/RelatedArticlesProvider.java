/*
 * Finds articles linked to the given categories, other than the current one, newest first.
 */
package uk.co.telletor.EHReader.utils;

import android.content.Context;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.List;

import uk.co.telletor.EHReader.models.Article;
import uk.co.telletor.EHReader.models.Category;

public class RelatedArticlesProvider {
    public static List<Article> getRelatedArticles(Context context, int currentArticleId, RealmList<Category> categories){
        Realm realm = Realm.getInstance(context);

        RealmQuery<Article> relatedArticlesQuery = realm.where(Article.class)
                .notEqualTo("id", currentArticleId);


        for(Category cat : categories){
            // Chained conditions are joined with AND; an empty category list adds none, so every
            // other article is returned.
            relatedArticlesQuery = relatedArticlesQuery.equalTo("categories.id", cat.getId());
        }


        RealmResults<Article> relatedArticles = relatedArticlesQuery
                .findAllSorted("date", false);

        return relatedArticles;
    }
}
