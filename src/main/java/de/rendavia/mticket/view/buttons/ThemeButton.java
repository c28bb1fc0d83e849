/*
 * Button that applies the app theme. Below Lollipop it tints itself with the themeColor attribute
 * from XML, and on any version it turns off all-caps text when the active backend asks for it. All
 * three constructors go through applyTheme(); the one without attributes skips the tint.
 */
package de.rendavia.mticket.view.buttons;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import de.rendavia.mticket.backend.BackendManager;
import de.tickeos.mobile.android.R;

public class ThemeButton
    extends AppCompatButton
{
    public ThemeButton( final Context context, final AttributeSet attrs, final int defStyleAttr )
    {
        super( context, attrs, defStyleAttr );

        applyTheme( attrs );
    }

    public ThemeButton( final Context context, final AttributeSet attrs )
    {
        super( context, attrs );

        applyTheme( attrs );
    }

    public ThemeButton( final Context context )
    {
        super( context );

        applyTheme( null );
    }

    private void applyTheme( final AttributeSet attrs )
    {
        // In the layout editor preview, theming and the backend lookup are skipped.
        if ( isInEditMode() )
        {
            return;
        }

        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && attrs != null )
        {
            final TypedArray typedArray = getContext().obtainStyledAttributes( attrs, R.styleable.ThemeButton );
            // Default returned when themeColor is not set, so a result equal to it means no tint
            // was configured.
            final int defColor = 1;
            final int color = typedArray.getColor( R.styleable.ThemeButton_themeColor, defColor );
            if ( color != defColor )
            {
                final Drawable background = getBackground();
                if ( background != null )
                {
                    // MULTIPLY blends the colour into the existing background drawable and keeps
                    // its shape; with no background, the colour fills the view.
                    background.setColorFilter( color, PorterDuff.Mode.MULTIPLY );
                }
                else
                {
                    setBackgroundColor( color );
                }
            }

            // Gives the TypedArray back to the system for reuse, which is required after reading
            // it.
            typedArray.recycle();
        }

        if ( BackendManager.getActiveBackend().hasButtonTextNotAllCaps() )
        {
            setAllCaps( false );
        }
    }
}
