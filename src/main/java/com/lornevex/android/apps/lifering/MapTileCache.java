/*
 * Deletes, or only tallies, cached map tile images below a directory, walking it recursively and
 * returning counts of files, bytes and errors. clearTiles and measureTiles resolve the root to its
 * canonical form and pass it down, so each entry can be checked against it. Entries whose
 * canonical path differs from their absolute path, such as symbolic links, or that fall outside
 * the root, are skipped and counted as errors. Only files ending in .png, .jpg, .jpeg, .pbf or
 * .webp are touched. Clearing also removes subdirectories left empty, but never the root, and
 * failures add to the error count instead of throwing.
 */
package com.lornevex.android.apps.lifering;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public final class MapTileCache
{
	public static CleanupStats clearTiles(File dir)
	{
		CleanupStats stats = new CleanupStats();
		// A null or missing directory is not an error: the stats come back all zero.
		if (dir == null || !dir.exists())
		{
			return stats;
		}

		try
		{
			// A root that exists but is not a directory counts as one error.
			File safeRoot = dir.getCanonicalFile();
			if (!safeRoot.isDirectory())
			{
				stats.recordError();
				return stats;
			}
			// The canonical root is both the starting point of the walk and the bound each child
			// is checked against.
			deleteTilesIn(safeRoot, safeRoot, stats);
		}
		catch (IOException | SecurityException e)
		{
			stats.recordError();
		}
		return stats;
	}

	public static CleanupStats measureTiles(File dir)
	{
		CleanupStats stats = new CleanupStats();
		if (dir == null || !dir.exists())
		{
			return stats;
		}

		try
		{
			File safeRoot = dir.getCanonicalFile();
			if (!safeRoot.isDirectory())
			{
				stats.recordError();
				return stats;
			}
			measureTilesIn(safeRoot, safeRoot, stats);
		}
		catch (IOException | SecurityException e)
		{
			stats.recordError();
		}
		return stats;
	}

	private static void deleteTilesIn(File safeRoot, File dir, CleanupStats stats)
	{
		File[] children = listFilesChecked(dir, stats);
		if (children == null)
		{
			return;
		}

		for (File child : children)
		{
			File safeChild = resolveSafeChild(safeRoot, child, stats);
			if (safeChild == null)
			{
				continue;
			}
			if (safeChild.isDirectory())
			{
				deleteTilesIn(safeRoot, safeChild, stats);
				deleteIfEmpty(safeRoot, safeChild, stats);
			}
			else if (safeChild.isFile() && isTileImage(safeChild))
			{
				// The size is read before deleting because a deleted file reports length 0.
				long fileSize = safeChild.length();
				try
				{
					if (safeChild.delete())
					{
						stats.recordDeletion(fileSize);
					}
					else
					{
						stats.recordError();
					}
				}
				catch (SecurityException e)
				{
					stats.recordError();
				}
			}
		}
	}

	private static void measureTilesIn(File safeRoot, File dir, CleanupStats stats)
	{
		File[] children = listFilesChecked(dir, stats);
		if (children == null)
		{
			return;
		}

		for (File child : children)
		{
			File safeChild = resolveSafeChild(safeRoot, child, stats);
			if (safeChild == null)
			{
				continue;
			}
			if (safeChild.isDirectory())
			{
				measureTilesIn(safeRoot, safeChild, stats);
			}
			else if (safeChild.isFile() && isTileImage(safeChild))
			{
				// Measuring reuses recordDeletion, so here fileCount and bytesFreed report what
				// clearing would remove.
				stats.recordDeletion(safeChild.length());
			}
		}
	}

	private static File resolveSafeChild(File safeRoot, File file, CleanupStats stats)
	{
		try
		{
			File canonical = file.getCanonicalFile();
			// Example: with root /x/tiles, a link /x/tiles/a.png pointing to /y/a.png
			// canonicalises to /y/a.png. That differs from its absolute path, so the entry is
			// rejected.
			if (!file.getAbsoluteFile().equals(canonical) || !isWithinDirectory(safeRoot, canonical))
			{
				stats.recordError();
				return null;
			}
			return canonical;
		}
		catch (IOException | SecurityException e)
		{
			stats.recordError();
			return null;
		}
	}

	private static boolean isWithinDirectory(File safeRoot, File candidate)
	{
		String rootPath = safeRoot.getPath();
		String candidatePath = candidate.getPath();
		// The trailing separator keeps a sibling such as /x/tiles2/a.png from matching root
		// /x/tiles, and it also excludes the root itself.
		return candidatePath.startsWith(rootPath + File.separator);
	}

	private static File[] listFilesChecked(File dir, CleanupStats stats)
	{
		try
		{
			// listFiles returns null when dir cannot be listed. That is recorded as one error, and
			// the caller stops descending into that directory.
			File[] children = dir.listFiles();
			if (children == null)
			{
				stats.recordError();
			}
			return children;
		}
		catch (SecurityException e)
		{
			stats.recordError();
			return null;
		}
	}

	private static boolean isTileImage(File file)
	{
		String name = file.getName().toLowerCase(Locale.ROOT);
		return name.endsWith(".png")
				|| name.endsWith(".jpg")
				|| name.endsWith(".jpeg")
				|| name.endsWith(".pbf")
				|| name.endsWith(".webp");
	}

	private static void deleteIfEmpty(File safeRoot, File dir, CleanupStats stats)
	{
		// The root is kept even when it is empty.
		if (dir.equals(safeRoot))
		{
			return;
		}
		File[] children = listFilesChecked(dir, stats);
		if (children == null || children.length != 0)
		{
			return;
		}
		try
		{
			if (!dir.delete())
			{
				stats.recordError();
			}
		}
		catch (SecurityException e)
		{
			stats.recordError();
		}
	}

	public static final class CleanupStats
	{
		private long fileCount;
		private long bytesFreed;
		private long errorCount;

		private void recordDeletion(long bytes)
		{
			fileCount++;
			// Negative sizes add nothing to the byte total.
			bytesFreed += Math.max(0L, bytes);
		}

		private void recordError()
		{
			errorCount++;
		}

		public long getFileCount()
		{
			return fileCount;
		}

		public long getBytesFreed()
		{
			return bytesFreed;
		}

		public long getErrorCount()
		{
			return errorCount;
		}
	}
}
