/*
 * Shows one of four chat screens in a single ListView: the public chat, the friends, the list of
 * private conversations, or one conversation. showScreen sets the tabs and views, then calls the
 * matching reload method. The fragment registers in Storage between onStart and onStop, so outside
 * code calls the public reload and is...On methods; each of these returns early unless its screen
 * is shown. Sent messages are queued in Storage as pending with negative ids and merged after the
 * stored rows. The public chat can be filtered by sender or by day, and a video player fragment
 * can cover the chat.
 */
package com.cynovo.mainPackage;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.apache.commons.codec.binary.Base64;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

/**
 * The chat section: the public chat, the friends and the private conversations.
 */
public class ChatFragment extends Fragment {

    Storage store = Storage.getInstance();

    /**
     * tabPrivate is selected when mode >= PRIVATE_MAIN, so both private modes must stay the
     * highest values.
     */
    static final int PUBLIC = 0, FRIENDS = 1, PRIVATE_MAIN = 2, PRIVATE_SINGLE = 3;
    /**
     * The request code checked in onActivityResult.
     */
    static final int PICK_IMAGE = 1;
    // Pending messages get negative ids, so they never collide with the server's
    private static int lastTempId = 0;

    // What is on screen; read by the push service from its own thread
    int mode = PUBLIC;
    /**
     * The friend's user ID of the open conversation; showScreen keeps it at 0 in every other mode.
     */
    int privateWith = 0;
    /**
     * The message the delete bin acts on; it is 0 while the bin is hidden.
     */
    int binId = 0;
    // The public chat shows only one sender's messages, or one day's
    String nameFilter, dateFilter;
    /**
     * The cursor behind the message list, closed when replaced or when the view is destroyed.
     */
    Cursor shownCursor;
    // The screen asked for before the views exist (reopened from the back stack)
    StackAction startAction = StackAction.CHAT_PUBLIC;
    /**
     * For CHAT_PRIVATE, a friend ID above 0 opens that conversation and 0 opens the list.
     */
    int startWith = 0;

    /**
     * onDestroyView sets root to null, and the methods below check it before touching any view.
     */
    View root, composer, bin, filterIcon, searchPanel, searchEmpty, filterBar, disabled, badge;
    View tabPublic, tabFriends, tabPrivate;
    ListView list, searchList;
    EditText text, searchField;
    TextView withText, filterText;

    public ChatFragment() {
    }

    /**
     * The scale is densityDpi / 160, e.g. 8 dp at 480 dpi gives 8 * 3 = 24 px; the cast truncates.
     */
    public static int convertDpToPixel(float dp, Context ctx) {
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        return (int) (dp * (metrics.densityDpi / 160f));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.chat_fragment, container, false);
        list = (ListView) root.findViewById(R.id.chat_list);
        composer = root.findViewById(R.id.chat_composer);
        text = (EditText) root.findViewById(R.id.chat_text);
        bin = root.findViewById(R.id.chat_bin);
        filterIcon = root.findViewById(R.id.chat_filter);
        searchPanel = root.findViewById(R.id.chat_search_panel);
        searchField = (EditText) root.findViewById(R.id.chat_search_field);
        searchList = (ListView) root.findViewById(R.id.chat_search_list);
        searchEmpty = root.findViewById(R.id.chat_search_empty);
        filterBar = root.findViewById(R.id.chat_filter_bar);
        filterText = (TextView) root.findViewById(R.id.chat_filter_text);
        withText = (TextView) root.findViewById(R.id.chat_with);
        disabled = root.findViewById(R.id.chat_disabled);
        badge = root.findViewById(R.id.chat_private_badge);
        tabPublic = root.findViewById(R.id.chat_tab_public);
        tabFriends = root.findViewById(R.id.chat_tab_friends);
        tabPrivate = root.findViewById(R.id.chat_tab_private);

        root.findViewById(R.id.chat_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).openDrawer();
            }
        });
        tabPublic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tab passes push = true, so only a real change adds a back stack entry; tapping
                // the current tab just refills it.
                showScreen(PUBLIC, 0, true);
            }
        });
        tabFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showScreen(FRIENDS, 0, true);
            }
        });
        tabPrivate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showScreen(PRIVATE_MAIN, 0, true);
            }
        });
        // Only the list of conversations opens on a tap; the other lists' rows have their own buttons
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mode == PRIVATE_MAIN) {
                    // In this mode the adapter's items are PrivateChat objects, which the cast
                    // relies on.
                    reloadPrivateSingle((PrivateChat) parent.getAdapter().getItem(position));
                }
            }
        });
        root.findViewById(R.id.chat_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendText();
            }
        });
        root.findViewById(R.id.chat_pick_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
                pick.setType("image/*");
                startActivityForResult(pick, PICK_IMAGE);
            }
        });
        // Needs root to be inflated first.
        setUpVideo();
        bin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Storage hides it at once and reloads the open chat
                store.sendHideChatFirebase(binId, isGlobalChatOn() ? 0 : 1, getActivity());
                disableDeleteBin();
            }
        });
        filterIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new PickChatFilterDialog(ChatFragment.this).showDialog(getActivity());
            }
        });
        root.findViewById(R.id.chat_filter_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearFilter();
            }
        });
        root.findViewById(R.id.chat_search_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchPanel.setVisibility(View.GONE);
            }
        });
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // searchByName clears the field before showing the panel, so that clearing starts
                // no search.
                if (searchPanel.getVisibility() != View.VISIBLE) {
                    return;
                }
                // Blank input goes back to the stored searches instead of querying.
                if (s.toString().trim().length() > 0) {
                    new SearchChatAsync(s.toString().trim(), ChatFragment.this).execute();
                } else {
                    baseNameSearch();
                }
            }
        });
        searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The rows are names; the chosen one is saved as a search and becomes the only
                // filter, so the date filter is dropped.
                String name = (String) parent.getAdapter().getItem(position);
                store.addToChatSearches(name, getActivity());
                searchPanel.setVisibility(View.GONE);
                nameFilter = name;
                dateFilter = null;
                showFilter(name);
            }
        });

        // Filled in onStart
        if (startAction == StackAction.CHAT_FRIENDS) {
            mode = FRIENDS;
        } else if (startAction == StackAction.CHAT_PRIVATE) {
            // With a friend ID the conversation opens at once, otherwise the list of
            // conversations. Any other action leaves mode as it was.
            mode = startWith > 0 ? PRIVATE_SINGLE : PRIVATE_MAIN;
            privateWith = startWith;
        }
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // While registered the pushes reload the chat instead of notifying
        store.setChatFragment(this);
        // push is false, so showing the kept screen again adds no back stack entry.
        showScreen(mode, privateWith, false);
    }

    @Override
    public void onStop() {
        // Only its own registration is removed, as in onDetach of the other sections.
        if (store.getChatFragment() == this) {
            store.setChatFragment(null);
        }
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        if (shownCursor != null) {
            shownCursor.close();
            shownCursor = null;
        }
        // Another section replaces the chat: its video stops with it (a rotation keeps it)
        ChatVideoPlayerFragment player = shownPlayer();
        // During a rotation isChangingConfigurations is true; the player then stays and setUpVideo
        // shows its container again.
        if (player != null && !getActivity().isChangingConfigurations()) {
            player.stopPlayer();
            removePlayerFragment(0);
        }
        // Marks the views as gone for every guard that checks root.
        root = null;
        super.onDestroyView();
    }

    /** The screen a back stack entry names, without a new entry; before the views exist it is kept for them. */
    public void reopen(StackAction action, int with) {
        // Before onCreateView the request is only stored; onCreateView turns it into mode.
        if (root == null) {
            startAction = action;
            startWith = with;
        } else if (action == StackAction.CHAT_FRIENDS) {
            showScreen(FRIENDS, 0, false);
        } else if (action == StackAction.CHAT_PRIVATE) {
            showScreen(with > 0 ? PRIVATE_SINGLE : PRIVATE_MAIN, with, false);
        } else {
            showScreen(PUBLIC, 0, false);
        }
    }

    // Switches the tab (or the conversation) and fills it; a change the user makes goes on the back stack
    private void showScreen(int newMode, int with, boolean push) {
        if (root == null) {
            return;
        }
        // It also counts as a change when staying in PRIVATE_SINGLE but opening another friend.
        boolean changed = newMode != mode || with != privateWith;
        if (push && changed) {
            // Both private modes share CHAT_PRIVATE; only a single conversation stores its friend
            // ID, and the others store an empty string.
            StackAction action = newMode == PUBLIC ? StackAction.CHAT_PUBLIC
                    : newMode == FRIENDS ? StackAction.CHAT_FRIENDS : StackAction.CHAT_PRIVATE;
            store.addActionToBackStack(action, newMode == PRIVATE_SINGLE ? String.valueOf(with) : "");
        }
        // The bin and the search panel belong to the previous screen's messages.
        if (changed) {
            disableDeleteBin();
            searchPanel.setVisibility(View.GONE);
        }
        mode = newMode;
        privateWith = newMode == PRIVATE_SINGLE ? with : 0;
        tabPublic.setSelected(mode == PUBLIC);
        tabFriends.setSelected(mode == FRIENDS);
        tabPrivate.setSelected(mode >= PRIVATE_MAIN);
        filterIcon.setVisibility(mode == PUBLIC ? View.VISIBLE : View.GONE);
        // The filter survives tab switches, so returning to the public chat shows its bar again.
        filterBar.setVisibility(mode == PUBLIC && (nameFilter != null || dateFilter != null) ? View.VISIBLE : View.GONE);
        withText.setVisibility(mode == PRIVATE_SINGLE ? View.VISIBLE : View.GONE);
        disabled.setVisibility(View.GONE);
        list.setVisibility(View.VISIBLE);
        // Hidden here except in a conversation; reloadGlobalChat shows it again when the public
        // chat is active.
        composer.setVisibility(mode == PRIVATE_SINGLE ? View.VISIBLE : View.GONE);
        switch (mode) {
            case PUBLIC:
                reloadGlobalChat();
                break;
            case FRIENDS:
                reloadFriends();
                break;
            case PRIVATE_MAIN:
                reloadPrivateMain();
                break;
            default:
                Friend f = store.getFriendById(with, getActivity());
                // A friend missing from Storage leaves the title blank.
                withText.setText(f != null ? f.name : "");
                showPrivateSingle();
                break;
        }
        // Runs for every screen, since pushes can change the count at any time.
        reloadPrivateBadge();
    }

    public boolean isGlobalChatOn() {
        return root != null && mode == PUBLIC;
    }

    public void reloadGlobalChat() {
        if (root == null || getActivity() == null || mode != PUBLIC) {
            return;
        }
        // With the chat switched off no public message is stored: the section says so
        boolean active = store.getChatActiveSetting(getActivity()) == 1;
        list.setVisibility(active ? View.VISIBLE : View.GONE);
        composer.setVisibility(active ? View.VISIBLE : View.GONE);
        disabled.setVisibility(active ? View.GONE : View.VISIBLE);
        if (!active) {
            return;
        }
        Cursor c;
        if (nameFilter != null || dateFilter != null) {
            // If both filters were set the name would win, but the code that sets one always
            // clears the other.
            String where = nameFilter != null ? "SenderName=?" : "TimeStamp LIKE ?";
            // Msg_ID is aliased to _id, the column cursor adapters need. Hidden public messages
            // are left out, and pending messages are not merged into a filtered view.
            c = DBHelper.getInstance(getActivity()).getReadableDatabase().rawQuery("SELECT Msg_ID AS _id, * FROM FullChat WHERE " + where
                            + " AND Msg_ID NOT IN (SELECT Msg_ID FROM HiddenChat WHERE Class=0) ORDER BY Msg_ID",
                    new String[]{nameFilter != null ? nameFilter : dateFilter + "%"});
        } else {
            // Thread 0 marks pending rows of the public chat.
            c = withPending(store.getGlobalChatCursor(getActivity()), store.getGlobalPending(), 0);
        }
        showMessages(new CursorChatAdapter(getActivity(), c, true, 0), c);
    }

    // A fresh adapter each time: CursorChatAdapter keeps the cursor it was made with
    private void showMessages(CursorChatAdapter adapter, Cursor c) {
        list.setAdapter(adapter);
        // Selects the last row, so the list opens at the bottom.
        list.setSelection(adapter.getCount() - 1);
        // The old cursor is closed only after the list has its new adapter, so the list never
        // reads a closed cursor.
        if (shownCursor != null) {
            shownCursor.close();
        }
        shownCursor = c;
    }

    /** The messages sent and not yet echoed, after the stored ones, with an empty time ("sent now"). */
    private Cursor withPending(Cursor stored, Message[] pending, int thread) {
        if (pending.length == 0) {
            // With nothing pending the stored cursor is used as it is, with no MergeCursor.
            return stored;
        }
        String[] columns = stored.getColumnNames();
        // Built on the stored cursor's columns, so both halves of the MergeCursor line up column
        // for column.
        MatrixCursor more = new MatrixCursor(columns);
        for (Message m : pending) {
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                // E.g. a pending text message gets its negative id under _id and Msg_ID, "" under
                // TimeStamp, the thread under Receiver and Thread, and 0 under any column not
                // listed.
                row[i] = pendingValue(columns[i], m, thread);
            }
            more.addRow(row);
        }
        return new MergeCursor(new Cursor[]{stored, more});
    }

    private Object pendingValue(String column, Message m, int thread) {
        switch (column) {
            case "_id":
            case "Msg_ID":
                return m.message_id;
            case "Testo":
                return m.text == null ? "" : m.text;
            case "ContentUrl":
                // A picked image shows from the device until its echo comes
                return m.urlUri != null ? m.urlUri.toString() : m.url == null ? "" : m.url;
            case "TimeStamp":
                return "";
            case "Sender":
                return m.sender;
            case "SenderName":
                return store.getUserName(getActivity());
            case "ProfilePic":
                return m.profilePicUrl == null ? "" : m.profilePicUrl;
            case "PicWidth":
                return m.picWidth;
            case "PicHeight":
                return m.picHeight;
            case "Receiver":
            case "Thread":
                // 0 for the public chat, the friend's ID for a conversation.
                return thread;
            default:
                return 0;
        }
    }

    public boolean isFriendsOn() {
        return root != null && mode == FRIENDS;
    }

    public void reloadFriends() {
        if (root == null || getActivity() == null || mode != FRIENDS) {
            return;
        }
        list.setAdapter(new FriendAdapter(store.getFriends(getActivity()), R.layout.friend_item, getActivity()));
    }

    public boolean isPrivateMainOn() {
        return root != null && mode == PRIVATE_MAIN;
    }

    public void reloadPrivateMain() {
        if (root == null || getActivity() == null || mode != PRIVATE_MAIN) {
            return;
        }
        list.setAdapter(new PrivateChatMainAdapter(store.getPrivateChats(getActivity()), R.layout.private_chat_item, getActivity()));
    }

    public void reloadPrivateBadge() {
        if (root == null || getActivity() == null) {
            return;
        }
        // The badge shows Storage's pending count, and it is hidden at 0.
        int n = store.getPrivatePendingCount(getActivity());
        ((TextView) badge).setText(String.valueOf(n));
        badge.setVisibility(n > 0 ? View.VISIBLE : View.GONE);
    }

    public boolean isPrivateSingleOn() {
        return root != null && mode == PRIVATE_SINGLE;
    }

    public int isPrivateWithOn() {
        return isPrivateSingleOn() ? privateWith : 0;
    }

    /** Opens the conversation with the chat's friend; null refreshes the open one. */
    public void reloadPrivateSingle(PrivateChat chat) {
        // A null chat, or one without a friend, falls back to the open conversation; with none
        // open, with is 0 and nothing happens.
        int with = chat != null && chat.friend != null ? chat.friend.userID : isPrivateWithOn();
        if (root == null || with == 0) {
            return;
        }
        // The same conversation is refreshed in place with no back stack entry; another one goes
        // through showScreen, which pushes.
        if (isPrivateSingleOn() && with == privateWith) {
            showPrivateSingle();
            reloadPrivateBadge();
        } else {
            showScreen(PRIVATE_SINGLE, with, true);
        }
    }

    // The open conversation is read: its unread messages go
    private void showPrivateSingle() {
        if (getActivity() == null) {
            return;
        }
        // Cleared before loading, so the badge refreshed afterwards no longer counts these
        // messages.
        store.clearPrivatePending(privateWith, getActivity());
        Cursor c = withPending(store.getPrivateChatCursor(privateWith, getActivity()), store.getPrivatePending(privateWith), privateWith);
        showMessages(new CursorChatAdapter(getActivity(), c, false, 0), c);
    }

    static synchronized int nextTempId() {
        // Pre-decrement: the first call returns -1, then -2 and so on. synchronized keeps two
        // callers from getting the same id.
        return --lastTempId;
    }

    private void sendText() {
        String typed = text.getText().toString().trim();
        Context ctx = getActivity();
        if (typed.isEmpty() || ctx == null) {
            return;
        }
        String b64;
        try {
            // The text is sent as Base64 of its UTF-8 bytes, e.g. "hi" becomes "aGk=".
            b64 = new String(Base64.encodeBase64(typed.getBytes("UTF-8")), "UTF-8");
        } catch (Exception e) {
            Log.e("CHAT", "encode: " + e.toString());
            return;
        }
        // Cleared only after encoding succeeded, so a failure keeps what the user typed.
        text.setText("");
        Message m = new Message(nextTempId(), store.getUserID(ctx), b64, "", store.getProfilePicURL(ctx), "", 0, 0, "", 0, 0, ctx);
        // Shown as sent now until the server's echo replaces it
        if (isPrivateSingleOn()) {
            // A conversation queues the message under its friend's ID, the public chat under the
            // global queue; both are sent with the same Base64 text.
            store.addPrivatePending(privateWith, m);
            store.sendPrivateMessage(b64, "", privateWith, ctx);
        } else {
            store.addGlobalPending(m);
            store.sendGlobalMessage(b64, "", ctx);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other request codes, cancelled picks and results without a URI.
        if (requestCode != PICK_IMAGE || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Context ctx = getActivity();
        Uri uri = data.getData();
        Bitmap bm = decodeImage(uri);
        if (bm == null || ctx == null) {
            Log.e("CHAT", "no image from " + uri);
            return;
        }
        int me = store.getUserID(ctx);
        // Carries the picked URI, so pendingValue shows the local image, and the size of the
        // decoded, possibly downsampled bitmap.
        Message pending = new Message(nextTempId(), me, "", uri, store.getProfilePicURL(ctx), "", 0, bm.getWidth(), bm.getHeight(), ctx);
        // The task uploads it, then queues the pending message and sends it
        if (isPrivateSingleOn()) {
            // The constructor with the friend's ID is used for a conversation, the one without it
            // for the public chat.
            new UploadNewChatContent(bm, me, privateWith, ctx, (MainActivity) getActivity(), pending).execute();
        } else {
            new UploadNewChatContent(bm, me, ctx, (MainActivity) getActivity(), pending).execute();
        }
    }

    // At most 1024 px a side
    private Bitmap decodeImage(Uri uri) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // The first pass reads only the size, without decoding pixels.
            bounds.inJustDecodeBounds = true;
            try (InputStream in = getActivity().getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, bounds);
            }
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = 1;
            // E.g. 3000 x 2000: 3000 / 1 and 1500 / 2 are above 1024, 750 / 4 is not, so
            // inSampleSize is 4.
            while (Math.max(bounds.outWidth, bounds.outHeight) / opts.inSampleSize > 1024) {
                opts.inSampleSize *= 2;
            }
            // The stream is opened again because the first pass has consumed it.
            try (InputStream in = getActivity().getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, opts);
            }
        } catch (Exception e) {
            Log.e("CHAT", "image: " + e.toString());
            return null;
        }
    }

    public boolean binVisible() {
        return bin != null && bin.getVisibility() == View.VISIBLE;
    }

    public int binWhich() {
        return binId;
    }

    public void enableDeleteBin(int msgId) {
        // binId is kept even without a view, and the bin's click acts on it.
        binId = msgId;
        if (bin != null) {
            bin.setVisibility(View.VISIBLE);
        }
    }

    public void disableDeleteBin() {
        binId = 0;
        if (bin != null) {
            bin.setVisibility(View.GONE);
        }
    }

    // The composer's video control opens the capture screen; the player overlay covers the chat
    View playerContainer;

    private void setUpVideo() {
        playerContainer = root.findViewById(R.id.chat_player_container);
        // A player kept over a rotation comes back into the new container
        playerContainer.setVisibility(shownPlayer() != null ? View.VISIBLE : View.GONE);
        root.findViewById(R.id.chat_video).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // friendID is 0 from the public chat.
                startActivity(new Intent(getActivity(), VideoCaptureActivity.class).putExtra("friendID", isPrivateSingleOn() ? privateWith : 0));
            }
        });
    }

    // In the activity's manager, as the capture screen does: the player retains itself
    private ChatVideoPlayerFragment shownPlayer() {
        return getActivity() == null ? null
                : (ChatVideoPlayerFragment) getActivity().getSupportFragmentManager().findFragmentByTag("chat_video_player");
    }

    public void showPlayerFragment(String videoUrl, int width, int height) {
        // Only one player at a time; a second request is ignored.
        if (root == null || getActivity() == null || shownPlayer() != null) {
            return;
        }
        playerContainer.setVisibility(View.VISIBLE);
        getActivity().getSupportFragmentManager().beginTransaction()
                .add(R.id.chat_player_container, new ChatVideoPlayerFragment(videoUrl, width, height, false, getActivity()), "chat_video_player")
                .commit();
    }

    // The player has already stopped itself; 1 means it could not play
    public void removePlayerFragment(int code) {
        ChatVideoPlayerFragment player = shownPlayer();
        if (player != null) {
            // Allowing state loss lets the removal run after the state has been saved, e.g. from
            // onDestroyView.
            getActivity().getSupportFragmentManager().beginTransaction().remove(player).commitAllowingStateLoss();
        }
        if (playerContainer != null) {
            playerContainer.setVisibility(View.GONE);
        }
        if (store.getMainActivity() != null) {
            // Undoes what the player set: the orientation is unlocked and the system UI is shown
            // again.
            store.getMainActivity().requestOrientation(Configuration.ORIENTATION_UNDEFINED);
            store.getMainActivity().showSystemUI();
        }
        if (code == 1 && getActivity() != null) {
            Toast.makeText(getActivity(), getString(R.string.chat_video_error), Toast.LENGTH_LONG).show();
        }
    }

    public void searchByName() {
        if (root == null) {
            return;
        }
        // Searching applies only to the public chat, so the user is taken there first, with a back
        // stack entry.
        if (mode != PUBLIC) {
            showScreen(PUBLIC, 0, true);
        }
        // Cleared while the panel is still hidden, so the watcher ignores it.
        searchField.setText("");
        searchPanel.setVisibility(View.VISIBLE);
        searchField.requestFocus();
        baseNameSearch();
    }

    public void searchByDate() {
        if (root == null) {
            return;
        }
        Calendar now = Calendar.getInstance();
        new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                if (mode != PUBLIC) {
                    showScreen(PUBLIC, 0, true);
                }
                // DatePicker months start at 0, hence the + 1. The filter is year-month-day, while
                // the label shows day/month/year.
                dateFilter = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day);
                nameFilter = null;
                showFilter(String.format(Locale.US, "%02d/%02d/%04d", day, month + 1, year));
            }
        }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)).show();
    }

    /** The stored searches, each with its delete icon. */
    public void baseNameSearch() {
        if (root == null || getActivity() == null) {
            return;
        }
        String[] names = store.getChatSearches(getActivity());
        int[] types = new int[names.length];
        // Every stored search gets type 1.
        Arrays.fill(types, 1);
        searchEmpty.setVisibility(View.GONE);
        searchList.setAdapter(new SearchChatAdapter(names, types, true, R.layout.search_item, getActivity(), (MainActivity) getActivity(), this));
    }

    public void setSearchAdapter(SearchChatAdapter adapter) {
        // Results that arrive after the panel is closed or the view is gone are dropped; a null
        // adapter shows the empty view.
        if (root == null || searchPanel.getVisibility() != View.VISIBLE) {
            return;
        }
        searchList.setAdapter(adapter);
        searchEmpty.setVisibility(adapter == null ? View.VISIBLE : View.GONE);
    }

    private void showFilter(String label) {
        filterText.setText(label);
        filterBar.setVisibility(View.VISIBLE);
        reloadGlobalChat();
    }

    private void clearFilter() {
        nameFilter = null;
        dateFilter = null;
        filterBar.setVisibility(View.GONE);
        reloadGlobalChat();
    }

    // Back inside the chat: the video player, the delete bin, the search panel, the filter; false when nothing is closed
    public boolean manageChatBack() {
        if (root == null) {
            return false;
        }
        ChatVideoPlayerFragment player = shownPlayer();
        if (player != null) {
            // The player handles the back press itself if it can; otherwise it is closed with code
            // 0, which shows no error.
            if (!player.manageChatVideoPlayerFragmentBack()) {
                player.closePlayer(0);
            }
            return true;
        }
        if (binVisible()) {
            disableDeleteBin();
            return true;
        }
        if (searchPanel.getVisibility() == View.VISIBLE) {
            searchPanel.setVisibility(View.GONE);
            return true;
        }
        if (mode == PUBLIC && (nameFilter != null || dateFilter != null)) {
            clearFilter();
            return true;
        }
        // The caller then goes on with its own back handling.
        return false;
    }
}
