/*
 * Sealed hierarchy of immutable rich content variants, so a `when` over RichItem can be exhaustive
 * across Gif, Image, LinkPreview, Mention and Video.
 */
package app.galretro.core

/**
 * Rich content items
 */
sealed class RichItem {
    
    data class Gif(
        val `url`: String, 
        val `previewUrl`: String?
    ) : RichItem() {
        companion object
    }
    
    data class Image(
        val `url`: String, 
        val `thumbnailUrl`: String?
    ) : RichItem() {
        companion object
    }
    
    /**
     * Every field except url is nullable, so any part of the preview may be absent.
     */
    data class LinkPreview(
        val `url`: String, 
        val `title`: String?, 
        val `description`: String?, 
        val `imageUrl`: String?, 
        val `siteName`: String?
    ) : RichItem() {
        companion object
    }
    
    /**
     * The only variant identified by a numeric id instead of a URL.
     */
    data class Mention(
        val `userId`: Long, 
        val `username`: String
    ) : RichItem() {
        companion object
    }
    
    data class Video(
        val `url`: String, 
        val `thumbnailUrl`: String?, 
        val `title`: String?
    ) : RichItem() {
        companion object
    }
    
    companion object
}
