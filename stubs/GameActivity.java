// Stand-in for the game.

import android.app.Activity;

public class GameActivity extends Activity
{
}
