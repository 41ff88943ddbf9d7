/*
 * Reports "http_basic" as its supported access type, while push returns null instead of a
 * PushProcess, so no send is started for any order.
 */
package app.push.auth;

import com.quasatro.survey.core.entities.PushOrder;
import com.quasatro.survey.core.interfaces.PushProcess;
import com.quasatro.survey.core.interfaces.Pusher;

public class BasicAuthPusher implements Pusher {

    @Override
    public String getSupportedAccessType() {
        return "http_basic";
    }

    // Envoi non géré : aucun processus n'est retourné.
    @Override
    public PushProcess push(PushOrder order, Callback callback) {
        return null;
    }
}
