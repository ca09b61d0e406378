/*
 * Sends a profile update to the server on a background thread and copies the fields the reply
 * returns into Storage. The constructor builds a query string from the non-empty fields. The
 * about-me text and the user id go in a URL-encoded POST body. On a reply without the Code400
 * marker, the JSON object between the first '{' and the last '}' sets the stored name, place, age,
 * sex, email and about-me. onPostExecute then calls back a registered settings fragment, whether
 * or not the update worked.
 */
package com.cynovo.mainPackage;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateProfile extends AsyncTask<Object,Object,Object> {

    /**
     * Starts with first=1 so each added field can be appended with a leading '&'.
     */
    String pars = "?first=1";
    String aboutme = "";
    Storage store = Storage.getInstance();
    Context ctx;
    String nome,cognome,age,town,regione,stato,sex,email;

    public UpdateProfile(String nome,String cognome,String stato,String regione,String town,String age,String sex,String email,String aboutme,Context ctx)
    {
        // Empty fields are left out; with only age 30 and sex F set, pars becomes
        // ?first=1&age=30&sex=F.
        if (!nome.equals(""))
        {
            pars+="&nome="+nome;
        }
        if (!cognome.equals(""))
        {
            pars+="&cognome="+cognome;
        }
        if (!stato.equals(""))
        {
            pars+="&stato="+stato;
        }
        if (!regione.equals(""))
        {
            pars+="&regione="+regione;
        }
        if (!town.equals(""))
        {
            pars+="&town="+town;
        }
        if (!age.equals(""))
        {
            pars+="&age="+age;
        }
        if (!sex.equals(""))
        {
            pars+="&sex="+sex;
        }
        if (!email.equals(""))
        {
            pars+="&email="+email;
        }


        // Only spaces are escaped, as %20; other characters go into the query as given.
        pars = pars.replace(" ","%20");

        this.aboutme = aboutme;
        this.ctx = ctx;

        this.nome = nome;
        this.cognome = cognome;
        this.age = age;
        this.town = town;
        this.regione = regione;
        this.stato = stato;
        this.sex =sex;
        this.email = email;
    }

    @Override
    protected Object doInBackground(Object... params2) {
        try {


            HashMap<String, String> dettagli = new HashMap<>();
            dettagli.put("aboutme",aboutme);
            // The user id goes in the body here and again in the query string.
            dettagli.put("user", String.valueOf(store.getUserID(ctx)));


            String dataToSend = hashMapToUrl( dettagli );
            Log.e("PROFILE","https://musicapp.example/web/apis/update_profile.php"+pars+"&user="+store.getUserID(ctx)+"&artist_ref="+ctx.getResources().getString(R.string.artist_ref));
            String response = Request.post("https://musicapp.example/web/apis/update_profile.php"+pars+"&user="+store.getUserID(ctx)+"&artist_ref="+ctx.getResources().getString(R.string.artist_ref), dataToSend);
            try {
                // A null response makes contains throw, and the NullPointerException handler below
                // logs it.
                if (!response.contains("Code400")) {
                    try {
                        // Cutting at the outermost braces ignores any text around the JSON. A
                        // missing key throws JSONException and stops the later setters, while the
                        // earlier ones stay applied.
                        JSONObject obj = new JSONObject(response.substring(response.indexOf("{"), response.lastIndexOf("}") + 1));
                        store.setUserName(obj.getString("nome"), ctx);
                        store.setProfileState(obj.getString("State"), ctx);
                        store.setProfileRegion(obj.getString("Region"), ctx);
                        store.setProfileTown(obj.getString("Town"), ctx);
                        store.setProfileAge(obj.getString("Age"), ctx);
                        store.setProfileSex(obj.getString("Sex"), ctx);
                        store.setProfileEmail(obj.getString("email"), ctx);
                        store.setProfileAboutMe(obj.getString("AboutMe"), ctx);
                    } catch (JSONException ex) {
                        Log.e("PROFILE", "json: "+ex.toString());
                        ex.printStackTrace();
                    }
                }
            } catch (NullPointerException ex)
            {
                Log.e("PROFILE", "NullPointer: "+ex.toString());
                ex.printStackTrace();
            }
            Log.e("PROFILE", "REPLY: "+response);

        } catch (Exception ex)
        {

        }
        // Always returns null; results reach the app through Storage, not through the task result.
        return null;
    }

    @Override
    protected void onPostExecute(Object o)
    {

        if (store.getSettingsFragment() != null)
        {
            store.getSettingsFragment().updateProfileCallBack();
        }
    }

    /**
     * Joins entries as key=value pairs with '&', encoding both in UTF-8; the HashMap's iteration
     * order decides the pair order.
     */
    private String hashMapToUrl(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {

            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return result.toString();
    }
}
