// Stand-in for Glide's obfuscated module interface: a module configures the builder in a(builder).
package com.bumptech.glide.d;

import com.bumptech.glide.GlideBuilder;

public interface a {
    void a(GlideBuilder builder);
}
