/*
 * Runs the sign-in screen: a user can sign up or log in with email and password, or through Google
 * or Facebook, and the local SQLite tables are then filled before the home screen opens. Each
 * sign-in button first opens a TermsConditionsDialog with a LoginClass code, and acceptance comes
 * back through acceptedTermsCallback, which starts the Google or Facebook flow or the email
 * signup. Provider results return through onActivityResult and end in a SignUpAsync call. goHome
 * shows a progress dialog that publishLoadingProgress keeps updating. Online it runs SynchDB;
 * offline it copies the bundled data.json asset into the tables and finishes through
 * synchDoneGoFinallyHome. The shared Storage instance holds the user ID checked at create and
 * resume, plus the profile picture URL and other settings.
 */
package com.cynovo.mainPackage;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityLogin extends AppCompatActivity {

    /**
     * Request code for the Google sign-in intent; onActivityResult sends a result with this code
     * to the Google handler and hands a result with any other code to Facebook's CallbackManager.
     */
    static int GOOGLE_SIGN_IN = 11;

    /**
     * Storage instance from getInstance, read and written with this activity as the context; it
     * holds the user ID, the login flag, the profile picture URL, the user name and the last album
     * ID.
     */
    Storage store = Storage.getInstance();

    /**
     * Built in onCreate from options that request the email and a server auth code; its sign-in
     * intent is launched only after the Google terms dialog is accepted.
     */
    GoogleSignInClient mGoogleSignInClient;

    /** __________________ CUSTOM    VIEWS */

    LinearLayout signupLayout, loginLayout;
    /**
     * Views shown with the thin font in onCreate; the two ToClick views open the terms and privacy
     * pages in a browser.
     */
    TextView oppure, goSignup, goLogin, terms, policy, termsToClick, policyToClick, copy, copy2;

    Button login;
    EditText signupName, signupEmail, signupPwd, loginEmail, loginPwd;
    RelativeLayout doSignup, doLogin;

    /**
     * Created only in goHome and null until then, which is why publishLoadingProgress checks it;
     * synchDoneGoFinallyHome dismisses it without a check, so that method must run after goHome.
     */
    ProgressDialog progressDialog;

    String email = "", name = "", imgUrl = "";

    //________________________________ FACEBOOK
    CallbackManager callBackManager;
    ImageView loginGoogle,loginTwitter;
    /**
     * Held as a plain View because only a click listener is attached to it.
     */
    View loginFacebook;
    //_____________________________________________________________________________________

    @Override
    protected void onResume() {
        // A positive stored user ID means an account already exists, so the home screen is opened
        // each time this activity returns to the front; zero or a negative ID keeps the login
        // forms on screen.
        if ( store.getUserID(this) > 0 ){
            // Home is reached through an implicit intent action string, so some activity in the
            // app must declare that action in its intent filter.
            startActivity(new Intent("com.exampleartist.HOME"));
        }
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The Facebook SDK is initialised and given the app ID from resources before the
        // CallbackManager and the LoginManager callback are set up further down.
        super.onCreate(savedInstanceState);

        /** ___________ FACEBOOK SDK INIT */


        FacebookSdk.sdkInitialize(this);

        // Writes the configured Facebook app ID to the log at error level.
        Log.e("FBKey",getResources().getString(R.string.facebook_app_id));

        FacebookSdk.setApplicationId(getResources().getString(R.string.facebook_app_id));

        setContentView(R.layout.activity_login);

        // Same user-ID check as onResume; finish is not called, so this activity stays in the back
        // stack beneath home.
        if ( store.getUserID(this) > 0 ){
            startActivity(new Intent("com.exampleartist.HOME"));
        }

        /** ____________ FABRIC  (CRASHLITICS) */

        Fabric fabric = new Fabric.Builder(this)
                .debuggable(true)
                .kits(new Crashlytics(), new CrashlyticsNdk())
                .build();
        // Crashlytics and its NDK kit are registered with Fabric in debuggable mode each time the
        // activity is created.
        Fabric.with(fabric);

        /** __________ FACEBOOK INIT */

        callBackManager = CallbackManager.Factory.create();

        /** ___________ Fonts */

        Typeface robotoThin = Typeface.createFromAsset(getAssets(), "fonts/roboto-thin.ttf");
        Typeface.createFromAsset(getAssets(),"fonts/roboto-black.ttf");

        /** ____________ Basics */

        login = (Button) findViewById(R.id.button_login);

        // This button sets the login-done flag to 1 in Storage and opens home straight away,
        // without reading the email and password fields.
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                store.setLoginDone(1, ActivityLogin.this);
                startActivity(new Intent("com.exampleartist.HOME"));
            }
        });

        goLogin = (TextView) findViewById(R.id.login_text);
        goSignup = (TextView) findViewById(R.id.signup_screen);
        doSignup = (RelativeLayout) findViewById(R.id.signup_button);
        doLogin = (RelativeLayout) findViewById(R.id.login_button);

        loginGoogle = (ImageView) findViewById(R.id.sigup_go);
        loginFacebook = findViewById(R.id.sigup_fb);
        loginTwitter = (ImageView) findViewById(R.id.sigup_tw);

        signupName = (EditText) findViewById(R.id.edit_name);
        signupEmail = (EditText) findViewById(R.id.edit_email);
        signupPwd = (EditText) findViewById(R.id.edit_pwd);
        loginEmail = (EditText) findViewById(R.id.edit_email_login);
        loginPwd = (EditText) findViewById(R.id.edit_pwd_login);



        oppure = (TextView) findViewById(R.id.text_oppure);

        terms = (TextView) findViewById(R.id.terms_text);
        termsToClick = (TextView) findViewById(R.id.terms_text_toclick);
        policy = (TextView) findViewById(R.id.policy_text);
        policyToClick = (TextView) findViewById(R.id.policy_text_toclick);
        copy = (TextView) findViewById(R.id.copyright_text);
        copy2 = (TextView) findViewById(R.id.copyright_text_2);


        oppure.setTypeface(robotoThin);
        terms.setTypeface(robotoThin);
        policy.setTypeface(robotoThin);
        copy.setTypeface(robotoThin);
        copy2.setTypeface(robotoThin);




        signupLayout = (LinearLayout) findViewById(R.id.signup_layout);
        loginLayout = (LinearLayout) findViewById(R.id.login_layout);

        // Shows the login form and the dummy_policy view and hides the signup form; goSignup below
        // does the reverse, so after either click exactly one of the two layouts is visible, which
        // onStart relies on.
        goLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signupLayout.setVisibility(View.GONE);
                findViewById(R.id.dummy_policy).setVisibility(View.VISIBLE);
                loginLayout.setVisibility(View.VISIBLE);
            }
        });

        goSignup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signupLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.dummy_policy).setVisibility(View.GONE);
                loginLayout.setVisibility(View.GONE);
            }
        });

        doSignup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Signup needs more than 7 characters, that is, at least 8: "abcdefg" (7) shows
                // the too-short toast and "abcdefgh" (8) opens the terms dialog. Only the password
                // is checked here; the email is checked later in acceptedTermsCallback, after the
                // terms are accepted.
                if ( signupPwd.getText().toString().length() > 7 ) {
                    new TermsConditionsDialog(LoginClass.LOGIN_OUR, ActivityLogin.this).showDialog(ActivityLogin.this);
                }
                else {
                    Toast.makeText(ActivityLogin.this, getResources().getString(R.string.too_short_pwd), Toast.LENGTH_SHORT).show();
                }
            }
        });

        doLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The forgot checkbox picks the action: unchecked sends email and password to
                // LoginAsync, checked sends only the email to PasswordRecoverAsynch. The public
                // pwdRecoveryStarted and pwdRecoveryFailed methods show the toasts for a recovery
                // outcome.
                CheckBox checker = (CheckBox) findViewById(R.id.check_forgot);
                if ( checker.isChecked() == false ){
                    new LoginAsync(loginEmail.getText().toString(), loginPwd.getText().toString(), ActivityLogin.this).execute();
                }
                else {
                    // START RECOVERY //
                    new PasswordRecoverAsynch(ActivityLogin.this, loginEmail.getText().toString() ).execute();
                }

            }
        });

        //_____________________________________________________________________________

        /* GOOGLE SIGN IN*/

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestServerAuthCode("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .build();

        // Only builds the client; no sign-in starts until the user accepts the terms.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);


        // The sign-in intent itself is launched in acceptedTermsCallback once the dialog reports
        // acceptance with LOGIN_GOOGLE.
        loginGoogle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new TermsConditionsDialog(LoginClass.LOGIN_GOOGLE, ActivityLogin.this).showDialog(ActivityLogin.this);
            }
        });

        //____________________________________________________________________________________________________________

        /* FACEBOOK LOGIN */

        LoginManager.getInstance().registerCallback(callBackManager,
                new FacebookCallback<LoginResult>() {
                    // The access token from the login result is used for a Graph "me" request; its
                    // answer arrives later, asynchronously, in onCompleted.
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Log.d("FB", "success");

                        GraphRequest request = GraphRequest.newMeRequest(
                                loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(JSONObject object, GraphResponse response) {
                                        // A null object from a failed Graph request throws at the
                                        // first getString after stepper is set to 1, so that case
                                        // shows the missing-email toast and is not reported to the
                                        // server.
                                        int stepper = 0;
                                        try {

                                            String email = null,name = null;
                                            stepper = 1;
                                            email = object.getString("email");
                                            stepper = 2;
                                            name = object.getString("name");
                                            stepper = 3;

                                            // The picture URL is built from the Graph user id with
                                            // type=large and stored before signup starts; an
                                            // exception from the id lookup or from starting
                                            // SignUpAsync leaves stepper at 3 and falls to the
                                            // default branch.
                                            String url = "https://graph.facebook.com/" + object.getString("id") + "/picture?type=large";
                                            store.setProfilePicURL(url, ActivityLogin.this);

                                            // The provider name "FACEBOOK" goes in the slot where
                                            // the email signup passes the password, in the same
                                            // way that the Google path passes "GOOGLE".
                                            new SignUpAsync(name, email,"FACEBOOK", ActivityLogin.this).execute();

                                        }
                                        catch ( Exception e ) {

                                            // stepper records how far parsing got when the catch
                                            // runs: it is 1 if reading "email" throws, 2 if
                                            // reading "name" throws, and 3 once both were read.
                                            // Each value picks a different toast, and only the
                                            // default branch reports the exception to the server.
                                            switch ( stepper ){
                                                case 1:
                                                    Toast.makeText(ActivityLogin.this, getResources().getString(R.string.internal_error_noemail), Toast.LENGTH_SHORT).show();
                                                    break;
                                                case 2:
                                                    Toast.makeText(ActivityLogin.this, getResources().getString(R.string.internal_error_noname), Toast.LENGTH_SHORT).show();
                                                    break;
                                                default:
                                                    e.printStackTrace();
                                                    new LogExceptionToServer(e, ActivityLogin.this).execute();
                                                    Toast.makeText(ActivityLogin.this, getResources().getString(R.string.internal_error), Toast.LENGTH_SHORT).show();
                                            }

                                        }
                                    }
                                });

                        // The fields parameter names what Graph returns; onCompleted reads only
                        // id, name and email. executeAsync returns at once, so onSuccess ends
                        // before the callback runs.
                        Bundle params = new Bundle();
                        params.putString("fields", "id,name,email,gender,birthday");
                        request.setParameters(params);
                        request.executeAsync();


                    }

                    // A cancel only writes a log line; no toast is shown and the user stays on the
                    // login screen.
                    @Override
                    public void onCancel() {
                        Log.d("FB", "cancel");
                    }

                    // Errors are logged with their stack trace only; the user gets no message.
                    @Override
                    public void onError(FacebookException exception) {
                        Log.d("FB", "Error");
                        exception.printStackTrace();

                    }
                });

        //_________________________________________________________________________________

        loginFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Facebook login starts only after the terms dialog is accepted with
                // LOGIN_FACEBOOK.
                new TermsConditionsDialog(LoginClass.LOGIN_FACEBOOK, ActivityLogin.this).showDialog(ActivityLogin.this);
            }
        });





        //_________________________________________________________________________________

        loginTwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new TermsConditionsDialog(LoginClass.LOGIN_TWITTER, ActivityLogin.this).showDialog(ActivityLogin.this);

            }
        });




        // The view is looked up by its id here, the same view held in termsToClick, and the page
        // opens in an external browser through ACTION_VIEW.
        findViewById(R.id.terms_text_toclick).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.appmaker.example/termsAgreement/"));
                startActivity(intent);
            }
        });

        // Same ACTION_VIEW pattern as the terms link, for the privacy page.
        findViewById(R.id.policy_text_toclick).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.appmaker.example/privacyPolicy/"));
                startActivity(intent);
            }
        });




    }

    /**
     * The forgot box is unchecked after the toast, so the next press of the login button tries a
     * normal login with the password.
     */
    public void pwdRecoveryStarted(){
        CheckBox checker = (CheckBox) findViewById(R.id.check_forgot);
        Toast.makeText(this,getResources().getString(R.string.recover_started),Toast.LENGTH_LONG).show();
        checker.setChecked(false);
    }

    /**
     * The checkbox stays checked on failure, so pressing the login button again retries recovery.
     */
    public void pwdRecoveryFailed(){
        Toast.makeText(this,getResources().getString(R.string.recover_failed),Toast.LENGTH_LONG).show();
    }

    /**
     * login_case is the LoginClass code handed to TermsConditionsDialog by each button.
     * LOGIN_TWITTER matches no case, so accepting the terms there does nothing.
     */
    public void acceptedTermsCallback( int login_case ){

        // A code with no matching case falls through the switch with no action.
        switch ( login_case ) {

            case LoginClass.LOGIN_GOOGLE:
                // GOOGLE
                Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                // The account chooser result comes back to onActivityResult with GOOGLE_SIGN_IN as
                // its request code.
                startActivityForResult(signInIntent, GOOGLE_SIGN_IN);
                break;
            case LoginClass.LOGIN_FACEBOOK:
                // FACEBOOK

                LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
                Log.d("FB", "Invoked");

                break;
            case LoginClass.LOGIN_OUR:

                // The name is stored before the email is validated, so it stays in Storage even
                // when the email is rejected.
                store.setUserName(signupName.getText().toString(), this);

                if ( isValidEmail(signupEmail.getText().toString()) ) {
                    new SignUpAsync(signupName.getText().toString(), signupEmail.getText().toString(), signupPwd.getText().toString(), this).execute();
                }
                else {
                    Toast.makeText(this, getResources().getString(R.string.email_wrong_format), Toast.LENGTH_SHORT).show();
                }

        }



    }

    /**
     * A null target returns false before the pattern matcher is reached; otherwise the whole
     * string must match Patterns.EMAIL_ADDRESS.
     */
    private boolean isValidEmail(String target) {
        if ( target == null )
            return false;

        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("CODE", "req: " + requestCode + " res: " + resultCode);
        // Routing relies only on the request code: GOOGLE_SIGN_IN goes to the Google handler and
        // every other result is passed to the Facebook CallbackManager.
        if (requestCode == GOOGLE_SIGN_IN) {

            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleGoogleSignInResult(task);
        }
        else {
            // FACEBOOK //
            callBackManager.onActivityResult(requestCode,resultCode,data);
        }

    }

    /**
     * A successful task stores the photo URL and starts SignUpAsync with the display name, the
     * email and "GOOGLE"; a failed task logs the exception and shows the internal-error toast, and
     * no signup runs.
     */
    public void handleGoogleSignInResult(Task<GoogleSignInAccount> completedTask) {
        if ( completedTask.isSuccessful() ) {



            // Signed in successfully
            GoogleSignInAccount acct = completedTask.getResult();

            try {
                // getPhotoUrl returns null for an account without a photo; the
                // NullPointerException from toString is caught and an empty URL is stored in its
                // place.
                store.setProfilePicURL(acct.getPhotoUrl().toString(), this);
            }
            catch ( Exception e ) {
                store.setProfilePicURL("", this);
            }


            Log.e("GG", "Start Asynch");
            // The display name and email from the Google account go to the same signup task used
            // by the email and Facebook paths.
            new SignUpAsync(acct.getDisplayName(), acct.getEmail(), "GOOGLE", this).execute();



        }
        else {
            // getException is read only in this branch, where the task did not succeed.
            Log.d("GG",completedTask.getException().toString());
            Toast.makeText(this, getResources().getString(R.string.internal_error), Toast.LENGTH_SHORT).show();



        }



    }

    /**
     * Opens an indeterminate, non-cancelable progress dialog. Online, SynchDB refreshes the data
     * and this method returns with the dialog still up; offline, the bundled asset is loaded and
     * the method goes home directly.
     */
    public void goHome() {


        progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.loading), true, false);


        if ( isNetworkAvailable() ) {
            new SynchDB(this, true, this).execute();
        }
        else {
            // The order matters: loadJSON fills the tables before synchDoneGoFinallyHome opens
            // home, and true makes that method store the default startup popup.
            loadJSON();
            synchDoneGoFinallyHome(true);
        }

    }


    /**
     * True only when there is an active network that reports connected; with no active network
     * getActiveNetworkInfo returns null and the result is false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }



    /**
     * The message is the synch_base text, a space, and the text of the given string resource;
     * nothing happens if goHome has not created the dialog yet.
     */
    public void publishLoadingProgress(int stringID) {
        if ( progressDialog != null ) {
            progressDialog.setMessage(getResources().getString(R.string.synch_base) + " " + getResources().getString(stringID));
        }


    }
    /**
     * Same as the other overload with the percentage added: for a step string "tracks" and pct 40
     * it shows the synch_base text, then "tracks 40%".
     */
    public void publishLoadingProgress(int stringID, int pct) {
        if ( progressDialog != null ) {
            progressDialog.setMessage(getResources().getString(R.string.synch_base) + " " + getResources().getString(stringID) + " " + pct + "%");
        }


    }

    /**
     * Stores the default startup popup when asked, sends the Firebase token, sets the chat push
     * setting, dismisses the loading dialog and opens home, in that order.
     */
    public void synchDoneGoFinallyHome(boolean useDefaultInterstitial){

        if ( useDefaultInterstitial ) {
            // The popup image address, labels and numbers are passed as fixed literals.
            store.setUpFirstStartDialogImage("http://www.appmaker.example/web/artist/fullscreenPopup/startup_ad_1.jpg", "", "Vai all'Album", "PUBBLICITA'", "", 1, 59, this);
        }






        try {
            // An empty token is not sent. If getToken returns null, equals throws and the catch
            // branch still calls sendFirebaseIDToServer with that null token.
            if ( FirebaseInstanceId.getInstance().getToken().equals("") == false ){
                store.sendFirebaseIDToServer(FirebaseInstanceId.getInstance().getToken(), this);
            }
        }
        catch ( Exception e ) {
            store.sendFirebaseIDToServer(FirebaseInstanceId.getInstance().getToken(), this);
        }

        store.setChatPushSettings(this, 2);



        // Dismiss comes before opening home so the dialog does not outlive the screen;
        // progressDialog is null unless goHome has already run.
        progressDialog.dismiss();

        startActivity(new Intent("com.exampleartist.HOME"));



    }

    /**
     * Back sends the user to the launcher with a HOME intent instead of closing this activity, so
     * the login screen cannot be backed out of into an earlier screen.
     */
    @Override
    public void onBackPressed() {


        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);



    }

    /**
     * Hides the soft keyboard for whichever form is visible before the base onStart runs; the
     * layouts are bound in onCreate, which always runs before onStart.
     */
    @Override
    protected void onStart() {
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);

        if ( loginLayout.getVisibility() == View.VISIBLE ) {
            imm.hideSoftInputFromWindow(loginLayout.getWindowToken(), 0);
        }
        else {
            imm.hideSoftInputFromWindow(signupLayout.getWindowToken(), 0);
        }



        super.onStart();
    }

    /**
     * Replaces the local tables with the bundled data.json. Each section reads its array, empties
     * its table and inserts one row per entry. Tracks, albums and last_album_id sit directly in
     * the outer try, so a JSONException there becomes a RuntimeException; the later sections each
     * have their own try, so a missing array only skips that section. The ratings and charts are
     * read afterwards from a second parse of the same string.
     */
    private void loadJSON() {
        String json = null;
        try {
            InputStream is = getAssets().open("data.json");
            // The buffer is sized from available() and filled with a single read call, then
            // decoded as UTF-8; on IOException json stays null.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer,"UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();

        }

        // No transaction wraps the inserts, so each one is written on its own; an exception midway
        // leaves the sections processed before it already replaced.
        SQLiteDatabase dbase = DBHelper.getInstance(this).getWritableDatabase();

        try {
            JSONObject json_full = new JSONObject(json);

            JSONArray lista = json_full.getJSONArray("tracks");

            // The table is emptied only after getJSONArray succeeds, so a missing "tracks" key
            // throws before any rows are deleted.
            dbase.execSQL("delete from Tracks");

            for (int i = 0, count = lista.length(); i< count; i++){

                JSONObject track = lista.getJSONObject(i);

                ContentValues val = new ContentValues();

                // Numeric fields arrive as strings and go through Integer.parseInt; a non-numeric
                // value throws NumberFormatException, which no JSONException catch handles, so it
                // leaves loadJSON.
                val.put("Track_ID",Integer.parseInt(track.getString("Track_ID")));
                val.put("Title",track.getString("Title"));
                val.put("Album_ID",track.getString("Album_ID"));
                val.put("Rated",0);
                val.put("Explicit",Integer.parseInt(track.getString("Explicit")));
                val.put("Path_Audio",track.getString("Path"));
                // Ascolti falls back to 0 when it is missing or not a number, for example "n/a",
                // and Rated always starts at 0.
                try {
                    val.put("Ascolti",Integer.parseInt(track.getString("Ascolti")));
                }
                catch ( Exception e ){
                    val.put("Ascolti",0);
                }
                val.put("Secs",Integer.parseInt(track.getString("secs")));
                val.put("Track_Number",Integer.parseInt(track.getString("Track_Number")));
                val.put("Artist",track.getString("Artist"));

                try {
                    // SQLiteDatabase.insert reports a constraint failure by returning -1, which is
                    // logged, rather than throwing; the catch runs only for other exceptions,
                    // tries replace and then rethrows as a RuntimeException.
                    long check = dbase.insert("Tracks",null,val);
                    Log.e("ECHO","LL:" + check);
                }
                catch ( Exception e ) {
                    dbase.replace("Tracks",null,val);

                    Log.e("PUSH",e.toString());
                    e.printStackTrace();
                    throw new RuntimeException(e.toString());
                }

            }

            //_______________________________________________________________________
            // ALBUM //

            JSONArray album_array = json_full.getJSONArray("albums");


            dbase.execSQL("delete from Albums");


            for (int i = 0, count = album_array.length(); i< count; i++){

                JSONObject album = album_array.getJSONObject(i);

                ContentValues val = new ContentValues();

                val.put("Album_ID",Integer.parseInt(album.getString("Album_ID")));
                val.put("Album",album.getString("Name"));
                // Cover is stored as a relative path in the JSON and gets the site's base folder
                // put in front of it.
                val.put("Path_Cover","https://appmaker.example/web/artist/" + album.getString("Cover"));
                val.put("Artist",album.getString("Artist"));
                val.put("BuyPath", album.getString("BuyPath"));
                // ProductionYear is parsed as an int; like Album_ID, a bad value throws out of
                // loadJSON.
                val.put("ProdYear", Integer.parseInt(album.getString("ProductionYear")));

                try {
                    long check = dbase.insert("Albums",null,val);
                    Log.e("ECHO","LL:" + check);
                }
                catch ( Exception e ) {
                    dbase.replace("Albums",null,val);

                    Log.e("PUSH",e.toString());
                    e.printStackTrace();
                    throw new RuntimeException(e.toString());
                }

            }

            //_______________________________________________________________________
            // VIDEO //

            try {

                // Videos are optional: a missing array or a missing field is caught below as a
                // JSONException. Rows inserted before a failing entry stay in the table.
                JSONArray video_array = json_full.getJSONArray("videos");


                dbase.execSQL("delete from Videos");


                for (int i = 0, count = video_array.length(); i < count; i++) {

                    JSONObject video = video_array.getJSONObject(i);

                    ContentValues val = new ContentValues();

                    val.put("Video_ID", Integer.parseInt(video.getString("Video_ID")));
                    val.put("Title", video.getString("Title"));

                    String cover_path = "https://appmaker.example/web/artist/" + video.getString("Cover_Path");
                    String video_path = "https://appmaker.example/web/artist/" + video.getString("Video_Path");

                    // A value containing "http" is taken as a full address and kept as it is; any
                    // other value, such as "covers/v1.jpg", gets the base folder put in front of
                    // it. The video path below follows the same rule.
                    if (video.getString("Cover_Path").contains("http")) {
                        cover_path = video.getString("Cover_Path");
                    }

                    if (video.getString("Video_Path").contains("http")) {
                        video_path = video.getString("Video_Path");
                    }

                    val.put("Cover_Path", cover_path);
                    val.put("Video_Path", video_path);
                    val.put("Explicit", Integer.parseInt(video.getString("Explicit")));
                    val.put("Rated", 0);
                    val.put("Secs", Integer.parseInt(video.getString("Secs")));
                    val.put("Artist", video.getString("Artist"));
                    // The JSON key Official fills the isOfficial column.
                    val.put("isOfficial", Integer.parseInt(video.getString("Official")));
                    val.put("Width", Integer.parseInt(video.getString("Width")));
                    val.put("Height", Integer.parseInt(video.getString("Height")));

                    try {
                        long check = dbase.insert("Videos", null, val);
                        Log.e("ECHO", "LL:" + check);
                    } catch (Exception e) {
                        dbase.replace("Videos", null, val);

                        Log.e("PUSH", e.toString());
                        e.printStackTrace();
                        throw new RuntimeException(e.toString());
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            //_______________________________________________________________________
            // NEWS //

            try {

                JSONArray news_array = json_full.getJSONArray("news");


                dbase.execSQL("delete from News");


                for (int i = 0, count = news_array.length(); i < count; i++) {

                    JSONObject news = news_array.getJSONObject(i);

                    ContentValues val = new ContentValues();

                    val.put("Title", news.getString("Title"));
                    val.put("Subtitle", news.getString("Subtitle"));
                    // News_ID is parsed in the middle of the row; a bad value throws
                    // NumberFormatException, which escapes the JSONException catch of this
                    // section.
                    val.put("News_ID", Integer.parseInt(news.getString("News_ID")));
                    val.put("Cover_Path", "https://appmaker.example/web/artist/" + news.getString("Cover_Path"));
                    // Text_Path is stored without a prefix, unlike Cover_Path on the line above.
                    val.put("Full_Text_Path", news.getString("Text_Path"));

                    try {
                        long check = dbase.insert("News", null, val);
                        Log.e("ECHO", "LL:" + check);
                    } catch (Exception e) {
                        dbase.replace("News", null, val);

                        Log.e("PUSH", e.toString());
                        e.printStackTrace();
                        throw new RuntimeException(e.toString());
                    }

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }


            //_______________________________________________________________________
            // VIDEOS TO TRACKS //

            try {

                JSONArray vt_array = json_full.getJSONArray("videos_tracks");


                // Each entry links one track ID to one video ID; the table is rebuilt from
                // scratch.
                dbase.execSQL("delete from VideosToTracks");


                for (int i = 0, count = vt_array.length(); i < count; i++) {

                    JSONObject video_track = vt_array.getJSONObject(i);

                    ContentValues val = new ContentValues();

                    val.put("Track_ID", Integer.parseInt(video_track.getString("Track_ID")));
                    val.put("Video_ID", Integer.parseInt(video_track.getString("Video_ID")));


                    try {
                        long check = dbase.insert("VideosToTracks", null, val);
                        Log.e("ECHO", "LL:" + check);
                    } catch (Exception e) {
                        dbase.replace("VideosToTracks", null, val);

                        Log.e("PUSH", e.toString());
                        e.printStackTrace();
                        throw new RuntimeException(e.toString());
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            //_______________________________________________________________________
            // TOUR //

            try {
                JSONArray tour_array = json_full.getJSONArray("tours");

                // Both formats use the device's default time zone, so the time read from WhenStamp
                // prints unchanged: "21:30:00" in the stamp becomes "21:30".
                SimpleDateFormat ftServer = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
                SimpleDateFormat justTime = new SimpleDateFormat("HH:mm");

                dbase.execSQL("delete from Tours");


                for (int i = 0, count = tour_array.length(); i < count; i++) {

                    JSONObject tour = tour_array.getJSONObject(i);

                    ContentValues val = new ContentValues();


                    String baseTime = tour.getString("WhenStamp");
                    Log.e("DATER", tour.getString("WhenStamp") + " -> " + baseTime);

                    // A stamp that does not fit the pattern throws ParseException, which stops the
                    // tour loop and leaves the tours already inserted in place.
                    Date when = ftServer.parse(baseTime);

                    String time = justTime.format(when);

                    Log.e("DATER","bis " + ftServer.format(when));

                    Calendar cal = Calendar.getInstance();
                    cal.setTime(when);

                    // Calendar.MONTH is zero-based (0 to 11) and indexes the months and
                    // months_short arrays directly, so each array needs twelve entries in calendar
                    // order.
                    String fullDate = cal.get(Calendar.DAY_OF_MONTH) + " " + getResources().getStringArray(R.array.months)[cal.get(Calendar.MONTH)] + " " + cal.get(Calendar.YEAR);

                    String shortDate = cal.get(Calendar.DAY_OF_MONTH) + " " + getResources().getStringArray(R.array.months_short)[cal.get(Calendar.MONTH)] + " " + cal.get(Calendar.YEAR);

                    // One is added because Calendar.MONTH is zero-based, and day and month are not
                    // zero-padded: a month field of 07 gives index 6, which picks the seventh name
                    // in months and prints 7 here.
                    String symbolDate = cal.get(Calendar.DAY_OF_MONTH) + "/" + (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.YEAR);



                    Log.e("DATER", symbolDate);


                    val.put("Tour_ID", Integer.parseInt(tour.getString("Tour_ID")));
                    val.put("WhereA", tour.getString("Indirizzo_A"));
                    val.put("WhereB", tour.getString("Indirizzo_B"));
                    val.put("FullDate",fullDate);
                    val.put("ShortDate", shortDate);
                    val.put("SymbolDate",symbolDate);
                    val.put("Time", time);
                    val.put("Info_Path", "https://appmaker.example/web/artist/tourInfo/" + tour.getString("Info_File_Path"));
                    val.put("Buy_Ticket", tour.getString("BuyLink"));

                    // Every tour starts with Added set to 0.
                    val.put("Added",0);



                    try {
                        long check = dbase.insert("Tours", null, val);
                        Log.e("ECHO", "LL:" + check);
                    } catch (Exception e) {
                        dbase.replace("Tours", null, val);

                        Log.e("PUSH", e.toString());
                        e.printStackTrace();
                        throw new RuntimeException(e.toString());
                    }

                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }

            //_______________________________________________________________________
            // WALLPAPERS //

            try {

                JSONArray wallpapers_items = json_full.getJSONArray("wallpapers");


                dbase.execSQL("delete from Wallpapers");


                for (int i = 0, count = wallpapers_items.length(); i < count; i++) {

                    JSONObject wallpaper = wallpapers_items.getJSONObject(i);

                    ContentValues val = new ContentValues();


                    val.put("Wall_ID", Integer.parseInt(wallpaper.getString("Wall_ID")));
                    // Wallpaper paths are relative in the JSON and get the base folder put in
                    // front of them.
                    val.put("Path", "https://appmaker.example/web/artist/" + wallpaper.getString("Path"));


                    try {
                        long check = dbase.insert("Wallpapers", null, val);
                        Log.e("ECHO", "LL:" + check);
                    } catch (Exception e) {
                        dbase.replace("Wallpapers", null, val);

                        Log.e("PUSH", e.toString());
                        e.printStackTrace();
                        throw new RuntimeException(e.toString());
                    }

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }


            //_______________________________________________________________________
            // ECARDS //

            try {

                JSONArray ecards = json_full.getJSONArray("ecards");


                dbase.execSQL("delete from eCards");


                for (int i = 0, count = ecards.length(); i < count; i++) {

                    JSONObject ecard = ecards.getJSONObject(i);

                    ContentValues val = new ContentValues();


                    val.put("Card_ID", Integer.parseInt(ecard.getString("Card_ID")));
                    // eCard paths get the same base-folder prefix as wallpapers.
                    val.put("Path", "https://appmaker.example/web/artist/" + ecard.getString("Path"));


                    try {
                        long check = dbase.insert("eCards", null, val);
                        Log.e("ECHO", "LL:" + check);
                    } catch (Exception e) {
                        dbase.replace("eCards", null, val);

                        Log.e("PUSH", e.toString());
                        e.printStackTrace();
                        throw new RuntimeException(e.toString());
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            //_______________________________________________________________________
            // MERCH //

            try {

                JSONArray merch = json_full.getJSONArray("merch");


                dbase.execSQL("delete from merch");


                for (int i = 0, count = merch.length(); i < count; i++) {

                    JSONObject merch_item = merch.getJSONObject(i);

                    ContentValues val = new ContentValues();


                    val.put("Album_ID", Integer.parseInt(merch_item.getString("Album_ID")));
                    val.put("ImageUrl", "https://appmaker.example/web/artist/" + merch_item.getString("ImageUrl"));
                    val.put("ClickUrl", merch_item.getString("ClickUrl"));
                    // The JSON key Line_ID fills the MerchAd_ID column.
                    val.put("MerchAd_ID", Integer.parseInt(merch_item.getString("Line_ID")));


                    try {
                        long check = dbase.insert("merch", null, val);
                        Log.e("ECHO", "LL:" + check);
                    } catch (Exception e) {
                        dbase.replace("merch", null, val);

                        Log.e("PUSH", e.toString());
                        e.printStackTrace();
                        throw new RuntimeException(e.toString());
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }




            //____________________________________________________________________________

            int lastID = Integer.parseInt(json_full.getString("last_album_id"));

            // last_album_id is read as a string and parsed; a missing key throws JSONException
            // inside the outer try.
            Log.e("LAST", "id: " + lastID);

            // The last album ID is saved in Storage only after every section above has run.
            store.setLastAlbumID(lastID, this);







        }
        catch(JSONException e){
            // A JSONException from the tracks, albums or last_album_id parts, or from a malformed
            // file, is rethrown as a RuntimeException, so the offline branch of goHome never
            // reaches synchDoneGoFinallyHome.
            Log.e("PUSH",e.toString());
            e.printStackTrace();
            throw new RuntimeException(e.toString());
        }


        try {
            // The count query is run only to write the number of tracks to the log.
            String selectQuery = "SELECT * FROM Tracks";
            Cursor c = dbase.rawQuery(selectQuery, null);

            Log.d("PUSH", "There are " + c.getCount() + " songs");
            c.close();

        }
        catch (Exception e){
            Log.e("PUSH",e.toString());
            e.printStackTrace();
            throw new RuntimeException(e.toString());
        }

        Log.e("PUSH","Database Ready");


        // Averages is emptied before the JSON is parsed a second time for the rating and chart
        // sections.
        dbase.execSQL("delete from Averages");

        try {
            JSONObject json_full = new JSONObject(json);


            // The three vote arrays share one try with an empty catch: if v_vote is missing, the
            // track and album averages are already inserted but none for videos, and no error is
            // logged.
            try {
                JSONArray lista_tracks = json_full.getJSONArray("t_vote");
                JSONArray lista_albums = json_full.getJSONArray("a_vote");
                JSONArray lista_videos = json_full.getJSONArray("v_vote");



                for (int i = 0, count = lista_tracks.length(); i < count; i++) {
                    JSONObject t = lista_tracks.getJSONObject(i);
                    ContentValues val = new ContentValues();
                    // Kind tells the release type apart in Averages, with the Vote kinds.
                    val.put("Kind", Vote.TRACK);
                    val.put("Release_ID", Integer.parseInt(t.getString("Track_ID")));
                    // Vote is parsed as a double, so "4.5" is stored as 4.5; Release_ID holds the
                    // track, album or video ID, and Kind tells them apart.
                    val.put("Average", Double.parseDouble(t.getString("Vote")));
                    dbase.insert("Averages", null, val);
                }
                for (int i = 0, count = lista_albums.length(); i < count; i++) {
                    JSONObject t = lista_albums.getJSONObject(i);
                    ContentValues val = new ContentValues();
                    val.put("Kind", Vote.ALBUM);
                    val.put("Release_ID", Integer.parseInt(t.getString("Album_ID")));
                    val.put("Average", Double.parseDouble(t.getString("Vote")));
                    dbase.insert("Averages", null, val);
                }
                for (int i = 0, count = lista_videos.length(); i < count; i++) {
                    JSONObject t = lista_videos.getJSONObject(i);
                    ContentValues val = new ContentValues();
                    val.put("Kind", Vote.VIDEO);
                    val.put("Release_ID", Integer.parseInt(t.getString("Video_ID")));
                    val.put("Average", Double.parseDouble(t.getString("Vote")));
                    dbase.insert("Averages", null, val);
                }

            } catch (Exception e) {
            }

            // All six chart tables are emptied before their arrays are read, so a missing array
            // leaves its table empty rather than keeping old rows.
            dbase.execSQL("delete from Voted_Tracks");
            dbase.execSQL("delete from Listened_Tracks");
            dbase.execSQL("delete from Voted_Albums");
            dbase.execSQL("delete from Listened_Albums");
            dbase.execSQL("delete from Voted_Videos");
            dbase.execSQL("delete from Watched_Videos");


            try {
                JSONArray t_most_voted = json_full.getJSONArray("t_most_voted");
                for (int i = 0, count = t_most_voted.length(); i < count; i++) {
                    JSONObject t = t_most_voted.getJSONObject(i);

                    ContentValues val = new ContentValues();
                    val.put("Track_ID", Integer.parseInt(t.getString("Track_ID")));
                    // Trend and Spot are stored as ints next to the track ID; each chart below
                    // uses the same three-column layout, keyed by album or video ID.
                    val.put("Trend", Integer.parseInt(t.getString("Trend")));
                    val.put("Spot", Integer.parseInt(t.getString("Spot")));
                    dbase.insert("Voted_Tracks", null, val);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                JSONArray t_most_listened = json_full.getJSONArray("t_most_listened");
                for (int i = 0, count = t_most_listened.length(); i < count; i++) {
                    JSONObject t = t_most_listened.getJSONObject(i);

                    ContentValues val = new ContentValues();
                    val.put("Track_ID", Integer.parseInt(t.getString("Track_ID")));
                    val.put("Trend", Integer.parseInt(t.getString("Trend")));
                    val.put("Spot", Integer.parseInt(t.getString("Spot")));
                    dbase.insert("Listened_Tracks", null, val);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                JSONArray a_most_voted = json_full.getJSONArray("a_most_voted");
                for (int i = 0, count = a_most_voted.length(); i < count; i++) {
                    JSONObject a = a_most_voted.getJSONObject(i);

                    ContentValues val = new ContentValues();
                    val.put("Album_ID", Integer.parseInt(a.getString("Album_ID")));
                    val.put("Trend", Integer.parseInt(a.getString("Trend")));
                    val.put("Spot", Integer.parseInt(a.getString("Spot")));
                    dbase.insert("Voted_Albums", null, val);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                JSONArray a_most_listened = json_full.getJSONArray("a_most_listened");
                for (int i = 0, count = a_most_listened.length(); i < count; i++) {
                    JSONObject a = a_most_listened.getJSONObject(i);

                    ContentValues val = new ContentValues();
                    val.put("Album_ID", Integer.parseInt(a.getString("Album_ID")));
                    val.put("Trend", Integer.parseInt(a.getString("Trend")));
                    val.put("Spot", Integer.parseInt(a.getString("Spot")));
                    dbase.insert("Listened_Albums", null, val);
                }


            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                JSONArray v_most_voted = json_full.getJSONArray("v_most_voted");
                for (int i = 0, count = v_most_voted.length(); i < count; i++) {
                    JSONObject v = v_most_voted.getJSONObject(i);

                    ContentValues val = new ContentValues();
                    val.put("Video_ID", Integer.parseInt(v.getString("Video_ID")));
                    val.put("Trend", Integer.parseInt(v.getString("Trend")));
                    val.put("Spot", Integer.parseInt(v.getString("Spot")));
                    dbase.insert("Voted_Videos", null, val);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                JSONArray v_most_watched = json_full.getJSONArray("v_most_watched");
                for (int i = 0, count = v_most_watched.length(); i < count; i++) {
                    JSONObject v = v_most_watched.getJSONObject(i);

                    ContentValues val = new ContentValues();
                    val.put("Video_ID", Integer.parseInt(v.getString("Video_ID")));
                    val.put("Trend", Integer.parseInt(v.getString("Trend")));
                    val.put("Spot", Integer.parseInt(v.getString("Spot")));
                    dbase.insert("Watched_Videos", null, val);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        catch (JSONException e) {
            // A JSONException from the second parse is only printed; the tracks, albums and other
            // sections written above stay in place.
            e.printStackTrace();
        }







    }

}
