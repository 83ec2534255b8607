/*
 * Stores articles in memory with a separate view counter for each article id. Adding an article
 * resets its count to zero, getArticle raises it, updateArticle keeps an existing count, and
 * getPopularArticles orders articles by those counts.
 */
package com.mivetix.core.supportcenter;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

public class KnowledgeBase {
    private static final Logger log = LoggerFactory.getLogger(KnowledgeBase.class);
    private final Map<String, Article> articles = new ConcurrentHashMap<>();
    private final Map<String, AtomicLong> viewCounts = new ConcurrentHashMap<>();

    /**
     * Replaces any article with the same id and restarts its view count at zero; the result is
     * always true.
     */
    public boolean addArticle(Article article) {
        articles.put(article.id(), article);
        viewCounts.put(article.id(), new AtomicLong());
        log.info("Article {} added", article.id());
        return true;
    }

    public Article getArticle(String articleId) {
        // The count rises whenever a counter exists for the id, even if the article lookup then
        // returns null.
        AtomicLong count = viewCounts.get(articleId);
        if (count != null) count.incrementAndGet();
        return articles.get(articleId);
    }

    public void updateArticle(String articleId, Article article) {
        articles.put(articleId, article);
        viewCounts.putIfAbsent(articleId, new AtomicLong());
        log.info("Article {} updated", articleId);
    }

    public List<Article> search(String query) {
        // Matches case-insensitively on a substring of the title or content; an empty query
        // matches every article, and a null query throws NullPointerException.
        String lower = query.toLowerCase();
        return articles.values().stream()
                .filter(a -> a.title().toLowerCase().contains(lower) || a.content().toLowerCase().contains(lower))
                .collect(Collectors.toList());
    }

    public List<Article> getArticlesByTag(String tag) {
        return articles.values().stream()
                .filter(a -> a.tags().contains(tag))
                .collect(Collectors.toList());
    }

    public List<Article> getPopularArticles(int limit) {
        // Sorts by view count, highest first, because b is compared before a; an article without a
        // counter counts as zero. For example, counts 3, 7 and 0 with limit 2 give the 7-view
        // article, then the 3-view one.
        return articles.values().stream()
                .sorted((a, b) -> Long.compare(
                        viewCounts.getOrDefault(b.id(), new AtomicLong()).get(),
                        viewCounts.getOrDefault(a.id(), new AtomicLong()).get()))
                .limit(limit)
                .collect(Collectors.toList());
    }

    public int articleCount() { return articles.size(); }
}
