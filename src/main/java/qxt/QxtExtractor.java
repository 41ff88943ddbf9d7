package qxt;

import android.content.Context;

import com.quasatro.core.utils.QxtParser;

import app.cache.FileLoader;
import async.CacheFactory;
import app.promise.Mapper;

/**
 * Extracts the questions of a QXT text (a file or content uri) in the background.
 */
public class QxtExtractor {
    final Context context;

    public QxtExtractor(Context context) {
        this.context = context;
    }

    /**
     * @param uri         the uri of the text
     * @param interceptor sees each question read (may be null)
     * @param listener    told of each entity of the questions kept (may be null)
     * @param listMapper  maps the list of the questions read (may be null)
     */
    public QxtExtractionTask extract(String uri, QxtParser.ParsingInterceptor interceptor, FileLoader.EntityListener listener, Mapper listMapper) {
        QxtExtractionTask task = new QxtExtractionTask(context, interceptor, listener, listMapper);
        CacheFactory.getInstance().execute(task, uri);
        return task;
    }
}
