/*
 * Callback passing one posted MobileChatItem on to its implementer.
 */
package com.meldavel.androidtracker.listeners;

import com.meldavel.androidtracker.models.MobileChatItem;

public interface OnChatPost {
    void OnChatPost(MobileChatItem mobileChatItem);
}
