package com.mivorio.dev936288.app1073611;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Configures Glide to decode bitmaps as ARGB_8888.
 */
public class GlideConfiguration implements a {
	@Override
	public final void a(GlideBuilder builder) {
        // ARGB_8888 uses four bytes per pixel, so a 1000x1000 image takes about 4 MB.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
