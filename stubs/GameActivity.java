// Stand-in for the game's activity that embeds this SDK.

import android.app.Activity;

public class GameActivity extends Activity
{
}
