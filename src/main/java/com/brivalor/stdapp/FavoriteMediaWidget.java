package com.brivalor.stdapp;

/**
 * Media page of the favorites pager (FavoritesWidget): shows the favourite song selected in
 * FavoriteMediaListWidget, with the same layout, favourite button and share action as the other
 * media pages. Un-favouriting the song here removes it from the list, which then offers to undo.
 */
public class FavoriteMediaWidget extends MediaWidget
{
    /** Constructor */
    public FavoriteMediaWidget()
    {
    }
}
