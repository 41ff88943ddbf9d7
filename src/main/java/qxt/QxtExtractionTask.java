/*
 * Runs on a worker through AsyncJob: opens the uri given as argument 0 with the content resolver,
 * parses it as QXT text through the interceptor, optionally maps the list, then keeps the complete
 * questions as the result and records each incomplete one in the failure object that
 * getLoadFailure exposes.
 */
package qxt;

import android.content.Context;
import android.net.Uri;

import com.quasatro.core.entities.Qcm;
import com.quasatro.core.utils.QxtParser;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import app.async.AsyncJob;
import app.cache.FileLoader;
import app.promise.Mapper;

/**
 * Reads the questions of a QXT text: the complete ones are the result; the incomplete ones (no
 * question text or no right proposition) are reported in the failure, with their index.
 */
public class QxtExtractionTask extends AsyncJob<List<Qcm>> {
    final Context context;
    final QxtParser.ParsingInterceptor interceptor;
    final FileLoader.EntityListener listener;
    final Mapper listMapper;
    final FileLoader.Failure failure = new FileLoader.Failure();

    QxtExtractionTask(Context context, QxtParser.ParsingInterceptor interceptor, FileLoader.EntityListener listener, Mapper listMapper) {
        this.context = context;
        this.interceptor = interceptor;
        this.listener = listener;
        this.listMapper = listMapper;
    }

    public FileLoader.Failure getLoadFailure() {
        return failure;
    }

    @Override
    protected List<Qcm> doInBackground(PromiseArgs args) throws Exception {
        String uri = (String) args.getObject(0);
        if (uri == null)
            throw new FileNotFoundException("No QXT text given");
        List<Qcm> read;
        // try-with-resources closes the stream even when parsing throws; a null stream from the
        // resolver becomes a FileNotFoundException.
        try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(uri))) {
            if (in == null)
                throw new FileNotFoundException(uri);
            read = QxtParser.parse(in, uri, interceptor);
        }
        if (listMapper != null)
            read = (List<Qcm>) listMapper.map(read);
        List<Qcm> qcms = new ArrayList<>();
        int index = 0;
        for (Qcm qcm : read) {
            if (FileLoader.isComplete(qcm)) {
                qcms.add(qcm);
                if (listener != null)
                    for (Qcm.QcmEntity entity : qcm.getEntities())
                        listener.onEntity(entity, false);
            } else
                failure.add(new FileLoader.QcmLoadError(index, "Incomplete question " + (index + 1), qcm, index));
            index++;
        }
        return qcms;
    }
}
