/*
 * Static ints copied from R when the class loads. Each is an id to pass to AnimationUtils or a
 * transition call, not an animation object.
 */
package resources;

import com.galridex.reader.R;

/**
 * Ids of the anim resources that the app's files read through this holder (written by
 * build-tools/resource_holders.py from the files in build-list.txt).
 */
public abstract class AnimRes {
    public static int bottom_in_quick = R.anim.bottom_in_quick;
    public static int nothing = R.anim.nothing;
    public static int reverse_slide_in = R.anim.reverse_slide_in;
    public static int reverse_slide_out = R.anim.reverse_slide_out;
    public static int slide_in = R.anim.slide_in;
    public static int slide_out = R.anim.slide_out;
}
