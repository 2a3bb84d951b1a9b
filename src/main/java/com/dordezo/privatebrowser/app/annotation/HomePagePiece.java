package com.dordezo.privatebrowser.app.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Piece in "Home page" screen.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface HomePagePiece
{
}
