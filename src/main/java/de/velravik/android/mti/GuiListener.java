package de.velravik.android.mti;

import androidx.annotation.Keep;

/**
 * GUI Function API
 */
@Keep
public interface GuiListener
{

}
