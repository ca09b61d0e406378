/*
 * Runs the settings screen: a list of eleven fixed rows whose positions the ROW_ constants name,
 * each showing its label and, for some rows, the current value read from Storage. A click on a row
 * opens the matching dialog, the image picker, the inline profile panel or the language chooser,
 * and most dialogs receive this fragment so they can reach it back. The profile panel is filled
 * from Storage by showProfile and sent by UpdateProfile, whose completion arrives in
 * updateProfileCallBack. The fragment registers itself in Storage while started so other code can
 * find it, and unregisters only if it is still the one registered.
 */
package com.cynovo.mainPackage;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.bumptech.glide.Glide;
import com.cynovo.robotoTextViews.RobotoRegularTextView;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;

/**
 * The settings section: profile, chat and newsletter preferences, language, suggestions, account.
 */
public class SettingsFragment extends Fragment {

    // The rows of the list, in order
    static final int ROW_PROFILO = 0, ROW_FOTO = 1, ROW_CHAT = 2, ROW_PRIVATE = 3, ROW_PUSH = 4, ROW_NEWSLETTER = 5,
            ROW_STATO = 6, ROW_LINGUA = 7, ROW_SUGGERIMENTO = 8, ROW_TERMINI = 9, ROW_ELIMINA = 10;
    /**
     * Request code for the image chooser started in openRow; onActivityResult ignores results for
     * any other code.
     */
    static final int PICK_PIC = 1;

    /**
     * Read when the fragment is constructed, so Storage.onCreate must already have run and set the
     * instance.
     */
    Storage store = Storage.getInstance();
    ListView settingsList;
    ImageView profilePic;
    RobotoRegularTextView profileName;
    View profileLayout, progress;
    EditText nome, cognome, stato, regione, town, age, sex, email, aboutme;
    // The chooser that loadSuggerimentiDialog closes
    InviaSuggerimentoDialog suggerimentoDialog;
    /**
     * Kept in a field so the anonymous click listener in showLanguageDialog can dismiss it.
     */
    Dialog languageDialog;

    public SettingsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_fragment, container, false);
        // The three-lines button opens the drawer; the activity is cast to MainActivity, so the
        // fragment must be hosted by one.
        view.findViewById(R.id.settings_tre_lines).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).openDrawer();
            }
        });
        settingsList = (ListView) view.findViewById(R.id.settings_list);
        profilePic = (ImageView) view.findViewById(R.id.settings_pic);
        profileName = (RobotoRegularTextView) view.findViewById(R.id.settings_name);
        profileLayout = view.findViewById(R.id.settings_profile_layout);
        progress = view.findViewById(R.id.profile_progress);
        nome = (EditText) view.findViewById(R.id.profile_nome);
        cognome = (EditText) view.findViewById(R.id.profile_cognome);
        stato = (EditText) view.findViewById(R.id.profile_stato);
        regione = (EditText) view.findViewById(R.id.profile_regione);
        town = (EditText) view.findViewById(R.id.profile_town);
        age = (EditText) view.findViewById(R.id.profile_age);
        sex = (EditText) view.findViewById(R.id.profile_sex);
        email = (EditText) view.findViewById(R.id.profile_email);
        aboutme = (EditText) view.findViewById(R.id.profile_aboutme);

        // The click position is used as the row index, which lines up with the ROW_ constants
        // because reloadStatus builds the rows in that same order.
        settingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                openRow(position);
            }
        });
        view.findViewById(R.id.profile_salva).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveProfile();
            }
        });
        // Closing hides the panel without saving; the edits stay in the fields until showProfile
        // refills them, which happens when the profile row is next opened.
        view.findViewById(R.id.profile_chiudi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                profileLayout.setVisibility(View.GONE);
            }
        });

        // These run only after every view is looked up: reloadStatus returns early while
        // settingsList is null, and showProfile and reloadPic write into the fields just assigned.
        reloadStatus();
        showProfile();
        reloadPic();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered on every start so Storage can hand the live fragment to other code; onDetach
        // undoes it.
        store.setSettingsFragment(this);
    }

    @Override
    public void onDetach() {
        // Another SettingsFragment may have registered since this one started, so only this
        // instance's own registration is cleared.
        if (store.getSettingsFragment() == this) {
            store.setSettingsFragment(null);
        }
        super.onDetach();
    }

    private void openRow(int row) {
        Activity activity = getActivity();
        switch (row) {
            case ROW_PROFILO:
                // Refilled from Storage before showing, so the panel opens with the stored profile
                // rather than edits left from an earlier unsaved visit.
                showProfile();
                profileLayout.setVisibility(View.VISIBLE);
                break;
            case ROW_FOTO:
                // Any app that serves images through GET_CONTENT can answer; the chosen picture
                // comes back in onActivityResult under PICK_PIC.
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
                pick.setType("image/*");
                startActivityForResult(Intent.createChooser(pick, getString(R.string.settings_foto)), PICK_PIC);
                break;
            case ROW_CHAT:
                new ImpostaChatDialog(this).showDialog(activity);
                break;
            case ROW_PRIVATE:
                new ImpostaChatPrivateDialog(this).showDialog(activity);
                break;
            case ROW_PUSH:
                new ImpostaChatPushDialog(this).showDialog(activity);
                break;
            case ROW_NEWSLETTER:
                new ImpostaNewsletterDialog(this).showDialog(activity);
                break;
            case ROW_STATO:
                new ImpostaStatoDialog(this).showDialog(activity);
                break;
            case ROW_LINGUA:
                showLanguageDialog();
                break;
            case ROW_SUGGERIMENTO:
                // Kept so loadSuggerimentiDialog can dismiss this chooser after opening the
                // follow-up dialog the user picked.
                suggerimentoDialog = new InviaSuggerimentoDialog(this);
                suggerimentoDialog.showDialog(activity);
                break;
            case ROW_TERMINI:
                new TermsConditionsViewDialog().showDialog(activity);
                break;
            case ROW_ELIMINA:
                // This dialog takes the activity twice, once typed as MainActivity, so the same
                // cast requirement applies.
                new EliminaAccountDialog(this).showDialog((MainActivity) activity, activity);
                break;
            // Positions outside 0 to 10 do nothing.
            default:
                break;
        }
    }

    /** Rebuilds the rows with the current value of each setting. */
    public void reloadStatus() {
        // Also called from outside the fragment, so it does nothing before the list view exists or
        // while detached, since getString and the preferences below need the activity.
        if (settingsList == null || getActivity() == null) {
            return;
        }
        Context ctx = getActivity();
        String[] labels = {getString(R.string.settings_profilo), getString(R.string.settings_foto), getString(R.string.settings_chat),
                getString(R.string.settings_private), getString(R.string.settings_push), getString(R.string.settings_newsletter),
                getString(R.string.settings_stato), getString(R.string.settings_lingua), getString(R.string.settings_suggerimento),
                getString(R.string.settings_termini), getString(R.string.settings_elimina)};
        String[] status = new String[labels.length];
        // Rows whose status stays "" are shown as the bare label.
        Arrays.fill(status, "");
        // Chat shows as on only for a stored 1; any other value shows as off.
        status[ROW_CHAT] = getString(store.getChatActiveSetting(ctx) == 1 ? R.string.settings_attiva : R.string.settings_disattiva);
        status[ROW_PRIVATE] = whoText(store.getPrivateChatSetting(ctx));
        status[ROW_PUSH] = whoText(store.getChatPushSetting(ctx));
        status[ROW_NEWSLETTER] = getString(store.getNewsletterSetting(ctx) == 1 ? R.string.settings_si : R.string.settings_no);
        status[ROW_STATO] = getString(store.getStatusPublicSetting(ctx) == 1 ? R.string.settings_pubblico : R.string.settings_privato);
        // languages_full and languages_iso3 are parallel arrays: the name at index i belongs to
        // the code at index i. If the current locale's code is not listed, the language row keeps
        // "" and shows only its label.
        String[] names = getResources().getStringArray(R.array.languages_full);
        String[] codes = getResources().getStringArray(R.array.languages_iso3);
        for (int i = 0; i < codes.length; i++) {
            if (codes[i].equals(currentLanguage())) {
                status[ROW_LINGUA] = names[i];
            }
        }

        String[] rows = new String[labels.length];
        for (int i = 0; i < rows.length; i++) {
            // A status adds a second line, e.g. label L and status S give "L\nS"; an empty status
            // gives just "L".
            rows[i] = status[i].equals("") ? labels[i] : labels[i] + "\n" + status[i];
        }
        // Setting a new adapter resets the scroll, so the first visible position is read before
        // and restored after.
        int first = settingsList.getFirstVisiblePosition();
        settingsList.setAdapter(new SettingsAdapter(rows, R.layout.settings_item, ctx));
        settingsList.setSelection(first);
    }

    // Private messages and chat notifications: 1 all, 0 nobody, 2 the artist only
    private String whoText(int value) {
        switch (value) {
            case 0:
                return getString(R.string.settings_nessuno);
            case 1:
                return getString(R.string.settings_tutti);
            case 2:
                return getString(R.string.settings_solo_artista);
            // Any other stored value gives "", which leaves the row as its label alone.
            default:
                return "";
        }
    }

    /**
     * Opens the follow-up dialog for the chooser's pick, given as a SuggerimentiDialogClass
     * constant; an unknown value opens nothing but still closes the chooser.
     */
    public void loadSuggerimentiDialog(int which) {
        switch (which) {
            case SuggerimentiDialogClass.SPAM:
                new NotifySpamDialog(this).showDialog(getActivity());
                break;
            case SuggerimentiDialogClass.COMMENTO:
                new SendAdviceDialog(this).showDialog(getActivity());
                break;
            case SuggerimentiDialogClass.PROBLEMA:
                new SendProblemaDialog(this).showDialog(getActivity());
                break;
            default:
                break;
        }
        // The chooser doesn't close itself
        if (suggerimentoDialog != null) {
            suggerimentoDialog.dismissDialog();
        }
    }

    // The profile as Storage keeps it; the name is one value there, split at its first space
    private void showProfile() {
        Context ctx = getActivity();
        String name = store.getUserName(ctx);
        // Example: a stored "x y z" gives nome "x" and cognome "y z"; a name with no space fills
        // nome only and empties cognome.
        int space = name.indexOf(' ');
        nome.setText(space < 0 ? name : name.substring(0, space));
        cognome.setText(space < 0 ? "" : name.substring(space + 1));
        stato.setText(store.getProfileState(ctx));
        regione.setText(store.getProfileRegion(ctx));
        town.setText(store.getProfileTown(ctx));
        age.setText(store.getProfileAge(ctx));
        sex.setText(store.getProfileSex(ctx));
        email.setText(store.getProfileEmail(ctx));
        aboutme.setText(store.getProfileAboutMe(ctx));
        // The header shows the whole stored name, not the two split fields.
        profileName.setText(name);
    }

    private void saveProfile() {
        // The spinner stays visible until updateProfileCallBack hides it.
        progress.setVisibility(View.VISIBLE);
        // UpdateProfile puts these in the query as they are, so they go encoded; about me goes in the body
        new UpdateProfile(field(nome), field(cognome), field(stato), field(regione), field(town), field(age), field(sex),
                field(email), aboutme.getText().toString(), getActivity()).execute();
    }

    /**
     * Trims, then percent-encodes the text: " a b " becomes "a%20b".
     */
    private static String field(EditText e) {
        return Uri.encode(e.getText().toString().trim());
    }

    /** After UpdateProfile, whether the server took the profile or not: the profile as now stored. */
    public void updateProfileCallBack() {
        // Arrives after an asynchronous send, when the fragment may have lost its view or
        // activity; in that case nothing is touched.
        if (getView() == null || getActivity() == null) {
            return;
        }
        progress.setVisibility(View.GONE);
        showProfile();
        // The drawer shows the name too
        ((MainActivity) getActivity()).setUpDrawer();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Goes on only for this fragment's own request, a successful result and an intent carrying
        // a content Uri.
        if (requestCode != PICK_PIC || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Bitmap bm = null;
        // Any failure to open or decode leaves bm null and is only logged, and a stream that does
        // not decode as an image also gives null, so nothing is uploaded.
        try {
            InputStream in = getActivity().getContentResolver().openInputStream(data.getData());
            bm = BitmapFactory.decodeStream(in);
            in.close();
        } catch (Exception e) {
            Log.e("SETTINGS", "pic: " + e.toString());
        }
        // UploadNewProfilePicAsync reloads the drawer and calls reloadPic itself
        if (bm != null) {
            new UploadNewProfilePicAsync(bm, store.getUserID(getActivity()), getActivity(), (MainActivity) getActivity()).execute();
        }
    }

    public void reloadPic() {
        if (profilePic == null || getActivity() == null) {
            return;
        }
        // An empty stored URL means no picture and shows the bundled silhouette without loading
        // anything; otherwise the silhouette shows while Glide loads, and dontAnimate swaps the
        // picture in without a fade.
        String url = store.getProfilePicURL(getActivity());
        if (url.equals("")) {
            profilePic.setImageResource(R.drawable.silh);
        } else {
            Glide.with(getActivity()).load(url).placeholder(R.drawable.silh).dontAnimate().into(profilePic);
        }
    }

    // Languages are matched by their ISO 639-2 code, as languages_iso3 lists them
    private String currentLanguage() {
        return getResources().getConfiguration().locale.getISO3Language();
    }

    private void showLanguageDialog() {
        // The clicked position indexes languages_iso3, so the adapter's rows must follow that
        // array's order.
        final String[] codes = getResources().getStringArray(R.array.languages_iso3);
        languageDialog = new Dialog(getActivity());
        languageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ListView list = new ListView(getActivity());
        list.setAdapter(new LanguageAdapter(currentLanguage(), R.layout.settings_item, getActivity()));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                languageDialog.dismiss();
                setLanguage(codes[position]);
            }
        });
        languageDialog.setContentView(list);
        languageDialog.show();
    }

    // The app's resources in the picked language, then the texts already on screen read again
    private void setLanguage(String iso3) {
        // new Locale(iso3) is the fallback when no two-letter code maps to iso3; otherwise the
        // loop keeps the two-letter code whose three-letter form equals it, e.g. "it" for "ita".
        Locale locale = new Locale(iso3);
        for (String lang : Locale.getISOLanguages()) {
            if (new Locale(lang).getISO3Language().equals(iso3)) {
                locale = new Locale(lang);
            }
        }
        // The default locale and both the activity's and the application's resources are switched,
        // so strings read through either context come out in the new language.
        Locale.setDefault(locale);
        for (Resources res : new Resources[]{getActivity().getResources(), getActivity().getApplicationContext().getResources()}) {
            Configuration config = new Configuration(res.getConfiguration());
            config.setLocale(locale);
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
        ((MainActivity) getActivity()).setUpDrawer();
        reloadStatus();
    }
}
