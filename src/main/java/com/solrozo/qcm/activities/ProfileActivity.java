/*
 * Loads the signed-in user into four text fields and a photo view. When AnalyticsProvider has no
 * current user, a new one is made with the analytics id seed as its id. Text edits stay in the
 * fields until save copies them, trimmed, into that user and hands it back to AnalyticsProvider. A
 * photo chosen through the document picker is set on the user object and shown at once, and goes
 * to AnalyticsProvider with the next save. The save button and the up arrow both call save; only
 * the button shows a toast.
 */
package com.solrozo.qcm.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.qmaker.core.entities.User;
import com.quasatro.quizzer.core.R;

import app.core.AnalyticsProvider;

/**
 * The user's author profile: display name, e-mail, web site, biography and photo. The save action
 * and the toolbar's navigation icon both save it (the navigation icon then closes the screen).
 */
public class ProfileActivity extends AppCompatActivity {
    /**
     * Request code of the document picker, matched again in onActivityResult to know the result is
     * a photo.
     */
    static final int REQUEST_PHOTO = 1;

    EditText displayNameView, emailView, webSiteView, biographyView;
    ImageView photoView;
    User user;

    public static void start(Context context) {
        context.startActivity(new Intent(context, ProfileActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        Toolbar toolbar = findViewById(R.id.quizdroid_dashboard_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.ui_label_your_profile);

        displayNameView = findViewById(R.id.profile_display_name);
        emailView = findViewById(R.id.profile_email);
        webSiteView = findViewById(R.id.profile_web_site);
        biographyView = findViewById(R.id.profile_biography);
        photoView = findViewById(R.id.profile_photo);

        // Without a current user, the id seed gives the new profile an id before it is first
        // saved.
        user = AnalyticsProvider.getCurrentUser();
        if (user == null) {
            user = new User();
            user.setId(AnalyticsProvider.getIdSeed());
        }
        displayNameView.setText(user.getDisplayName());
        emailView.setText(user.getEmail());
        webSiteView.setText(user.getWebSite());
        biographyView.setText(user.getBibliography());
        // A user without a stored picture keeps whatever image the layout gives the view.
        if (user.getPictureUri() != null)
            photoView.setImageURI(Uri.parse(user.getPictureUri()));

        // The openable document picker returns a content uri whose read access can be made
        // persistable in onActivityResult.
        photoView.setOnClickListener(v -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"), REQUEST_PHOTO));
        findViewById(R.id.quizdroid_profile_action_save).setOnClickListener(v -> {
            save();
            Toast.makeText(this, R.string.profile_saved, Toast.LENGTH_SHORT).show();
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a result without a uri leaves the photo and the user unchanged.
        if (requestCode == REQUEST_PHOTO && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri photo = data.getData();
            try {
                // Persisting read access lets the stored uri be shown again by onCreate after the
                // app restarts.
                getContentResolver().takePersistableUriPermission(photo, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (SecurityException e) {
                // a picker that grants no lasting access: the photo shows as long as it can be read
            }
            user.setPictureUri(photo.toString());
            photoView.setImageURI(photo);
        }
    }

    /** Keeps the profile as the signed-in user: the author the user's quizzes are signed with. */
    void save() {
        // Every field is trimmed, so a field left blank is saved as an empty string.
        user.setDisplayName(displayNameView.getText().toString().trim());
        user.setEmail(emailView.getText().toString().trim());
        user.setWebSite(webSiteView.getText().toString().trim());
        user.setBibliography(biographyView.getText().toString().trim());
        AnalyticsProvider.setCurrentUser(user);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow saves silently and closes the screen, with no toast.
        if (item.getItemId() == android.R.id.home) {
            save();
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
