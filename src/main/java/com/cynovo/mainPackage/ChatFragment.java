package com.cynovo.mainPackage;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;

/**
 * The chat section: the public chat, the friends and the private conversations.
 */
public class ChatFragment extends Fragment {

    Storage store = Storage.getInstance();

    public ChatFragment() {
    }

    public static int convertDpToPixel(float dp, Context ctx) {
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        return (int) (dp * (metrics.densityDpi / 160f));
    }

    public boolean isGlobalChatOn() {
        return false;
    }

    public void reloadGlobalChat() {
    }

    public boolean isFriendsOn() {
        return false;
    }

    public void reloadFriends() {
    }

    public boolean isPrivateMainOn() {
        return false;
    }

    public void reloadPrivateMain() {
    }

    public void reloadPrivateBadge() {
    }

    public boolean isPrivateSingleOn() {
        return false;
    }

    public int isPrivateWithOn() {
        return 0;
    }

    public void reloadPrivateSingle(PrivateChat chat) {
    }

    public boolean binVisible() {
        return false;
    }

    public int binWhich() {
        return 0;
    }

    public void enableDeleteBin(int msgId) {
    }

    public void disableDeleteBin() {
    }

    public void showPlayerFragment(String videoUrl, int width, int height) {
    }

    public void removePlayerFragment(int code) {
    }

    public void searchByName() {
    }

    public void searchByDate() {
    }

    public void baseNameSearch() {
    }

    public void setSearchAdapter(SearchChatAdapter adapter) {
    }

    // Back inside the chat (its video player, then its own panels); false when nothing is closed
    public boolean manageChatBack() {
        return false;
    }
}
