package com.obsalin.watch2.Iflytek.Framework.defaults;

/**
 * URLs of the stock head images a user can pick instead of uploading a photo. Each array lines up
 * with the 8 tiles ModifyHeadImageActivity shows for it: the picked tile's position is the index.
 * The addresses are placeholders.
 */
public class DefaultHeadImages {

    public static final String[] childFaceUrls = new String[] {
            "http://files.example/head/child_1.png",
            "http://files.example/head/child_2.png",
            "http://files.example/head/child_3.png",
            "http://files.example/head/child_4.png",
            "http://files.example/head/child_5.png",
            "http://files.example/head/child_6.png",
            "http://files.example/head/child_7.png",
            "http://files.example/head/child_8.png"
    };

    public static final String[] parentFaceUrls = new String[] {
            "http://files.example/head/parent_1.png",
            "http://files.example/head/parent_2.png",
            "http://files.example/head/parent_3.png",
            "http://files.example/head/parent_4.png",
            "http://files.example/head/parent_5.png",
            "http://files.example/head/parent_6.png",
            "http://files.example/head/parent_7.png",
            "http://files.example/head/parent_8.png"
    };

    // Other names of the child list
    public static final String[] URLS = childFaceUrls;
    public static final String[] HEAD_IMAGE_URLS = childFaceUrls;

    /**
     * The child list under its nested name.
     */
    public static class AvatarUrls {
        public static final String[] childFaceUrls = DefaultHeadImages.childFaceUrls;
    }
}
