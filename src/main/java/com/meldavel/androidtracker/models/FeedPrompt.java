/*
 * Holds a feed prompt's copy, image and overlay URLs, hashtag, button text, details link, branded
 * destination copy and ad unit settings; toString returns the prompt copy.
 */
package com.meldavel.androidtracker.models;

public class FeedPrompt {
    public String PromptCopy;
    public String ImageURL;
    public String PromptHashTag;
    public String ButtonText;
    public String OverlayImageURL;
    public String DetailsLinkURL;
    public String BrandedDestinationCopy;
    public String AdUnitId;
    /**
     * Ad dimensions are kept as strings, so any numeric use needs parsing.
     */
    public String AdWidth;
    public String AdHeight;

    /**
     * Leaves every field null.
     */
    public FeedPrompt() {

    }

    public FeedPrompt(String newPromptCopy, String newImageURL, String newPromptHashTag, String newButtonText, String newOverlayImageURL, String newDetailsLinkURL, String newBrandedDestinationCopy, String newAdUnitId, String newAdWidth, String newAdHeight) {
        PromptCopy = newPromptCopy;
        ImageURL = newImageURL;
        PromptHashTag = newPromptHashTag;
        ButtonText = newButtonText;
        OverlayImageURL = newOverlayImageURL;
        DetailsLinkURL = newDetailsLinkURL;
        BrandedDestinationCopy = newBrandedDestinationCopy;
        AdUnitId = newAdUnitId;
        AdWidth = newAdWidth;
        AdHeight = newAdHeight;
    }

    public String toString() {
        return PromptCopy;
    }
}
