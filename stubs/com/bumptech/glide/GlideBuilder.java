// Stand-in for Glide's builder under the obfuscated field name the app sets (g: the decode format).
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class GlideBuilder {
    public DecodeFormat g = DecodeFormat.PREFER_RGB_565;
}
