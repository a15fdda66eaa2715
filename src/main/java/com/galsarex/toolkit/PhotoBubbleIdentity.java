/*
 * Recognises a photo message in a chat thread. The server writes a chat photo into the thread as
 * a message whose id is the photo's attachment id (a UUID) and whose body is the placeholder
 * "[照片]" that ChatPhotoRender replaces with the picture; mine tells whether this account sent it.
 */
package com.galsarex.toolkit;

final class PhotoBubbleIdentity {
    final String attachment;
    final boolean mine;

    private PhotoBubbleIdentity(String attachment, boolean mine) { this.attachment = attachment; this.mine = mine; }

    /**
     * Takes the raw id, body and mine values of a message and returns null for anything that is
     * not a photo message.
     */
    static PhotoBubbleIdentity candidate(Object id, Object body, Object mine) {
        return id instanceof String && ChatPhotoV2.uuid((String) id) && "[照片]".equals(body) && mine instanceof Boolean
                ? new PhotoBubbleIdentity((String) id, (Boolean) mine) : null;
    }
}
