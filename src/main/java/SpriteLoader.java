/**
 * Sprite loading utilities for sprite files.
 */
public final class SpriteLoader {

    // --- Constructors ---
    public SpriteLoader() {
    }

    private static Sprite createSprite(byte[] data) {
        Sprite sprite = new Sprite(data);
        return sprite;
    }

    /**
     * Loads a sprite by temporarily overwriting the sprite data from offset 41
     * with {@code patchData}, constructing the sprite, then restoring the
     * original bytes.
     */
    private static Sprite createPatchedSprite(byte[] spriteData, byte[] patchData) {
        // spriteData must hold at least 41 + patchData.length bytes. The overwritten bytes are
        // copied back after construction, so spriteData ends unchanged.
        byte[] saved = new byte[patchData.length];
        System.arraycopy(spriteData, 41, saved, 0, saved.length);
        System.arraycopy(patchData, 0, spriteData, 41, saved.length);
        Sprite result = createSprite(spriteData);
        System.arraycopy(saved, 0, spriteData, 41, saved.length);
        return result;
    }

    /**
     * Loads a sprite resource; resources of type 100663296 are loaded as a
     * data/patch pair of consecutive entries.
     */
    public static Sprite loadSprite(int resId) {
        // This type stores the data and the patch as consecutive entries n and n + 1.
        if (ResourceCache.getTypeMask(resId) == 100663296) {
            int n = ResourceCache.getIndex(resId);
            return createPatchedSprite(
                ResourceCache.getBytes(PackedIntReader.readInt("\0\0", n)),
                ResourceCache.getBytes(PackedIntReader.readInt("\0\0", n + 1)));
        }
        return createSprite(ResourceCache.getBytes(resId));
    }

    /**
     * Loads a sprite from an explicit pair of resources.
     */
    public static Sprite loadSpritePair(int dataResId, int patchResId) {
        return createPatchedSprite(ResourceCache.getBytes(dataResId), ResourceCache.getBytes(patchResId));
    }
}
