// Stand-in for Firebase's storage metadata: the content type an upload is given.
package com.google.firebase.a;

public class h {
    private final String contentType;

    h(String contentType) {
        this.contentType = contentType;
    }

    /** Builds the metadata. */
    public static class a_2 {
        private String contentType;

        public a_2 e(String type) {
            contentType = type;
            return this;
        }

        public h a() {
            return new h(contentType);
        }
    }
}
