package lex.smoothjazzmusic.biz;

/**
 * Marks a party that owns and serves audio caches, as {@link AudioCacheService} does. It
 * declares no members: the cache events themselves go out as local broadcasts.
 */
public interface AudioCacheListener
{
}
