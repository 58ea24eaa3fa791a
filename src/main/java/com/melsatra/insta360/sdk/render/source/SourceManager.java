/*
 * Keeps an ordered list of sources plus a current one, and steps the current choice forward or
 * backward, optionally only among sources of one SOURCE_TYPE. Each change asks the owner, which is
 * held weakly, to mark its texture dirty, and restores the previous current source when the owner
 * returns false. Callers set the textureLoading flag, and both load callbacks clear it and pass
 * the outcome to an optional listener. After release the list is null: getSource, getSourceSize
 * and the switch methods check for that, but adding, removing and finding need an unreleased list.
 */
package com.melsatra.insta360.sdk.render.source;

import com.melsatra.insta360.arutils.exception.SourceException;
import com.melsatra.insta360.arutils.source.ISource;
import com.melsatra.insta360.arutils.source.SOURCE_TYPE;
import com.melsatra.insta360.arutils.utils.Insta360Log;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SourceManager {
    private List<ISource> sources = null;
    private ISource currentSource;
    /**
     * Held weakly so this manager does not keep its owner reachable; each use checks that the
     * referent still exists.
     */
    private WeakReference<SourceOwner> owner;
    private boolean textureLoading = false;// true为正在加载纹理 false已经加载完成
    private OnLoadSourceListener sourceListener;

    public SourceManager(SourceOwner Owner) {
        // Each single list call is atomic, because the wrapper locks it and CopyOnWriteArrayList
        // copies its array on every write. A sequence of calls, such as size followed by get, is
        // not covered.
        this.sources = Collections.synchronizedList(new CopyOnWriteArrayList<>());
        this.owner = new WeakReference<>(Owner);
    }

    public void addSource(int index, ISource source) {
        this.sources.add(index, source);
        // The first source added becomes current; later additions leave the current one alone.
        if (this.currentSource == null) {
            this.currentSource = source;
        }

    }

    public void addSource(ISource source) {
        this.sources.add(source);
        if (this.currentSource == null) {
            this.currentSource = source;
        }

    }

    public void addSource(Collection<? extends ISource> collection) {
        this.sources.addAll(collection);
        // Takes element 0 of the whole list, which is the collection's first element only when the
        // list was empty before.
        if (this.currentSource == null && this.sources.size() > 0) {
            this.currentSource = this.sources.get(0);
        }

    }

    public int findSource(ISource source) {
        for (int i = 0; i < this.sources.size(); ++i) {
            // An entry matches if it equals the argument or if its getData equals the argument's,
            // and the first match wins. A null argument, or no match, gives -1.
            if (source != null && this.sources.get(i) != null && (this.sources.get(i).equals(source) || this.sources.get(i).getData().equals(source.getData()))) {
                return i;
            }
        }

        return -1;
    }

    public ISource getCurrentSource() {
        return this.currentSource;
    }

    public ISource getSource(int index) {
        return this.sources == null ? null : this.sources.get(index);
    }

    public int getSourceSize() {
        return this.sources == null ? 0 : this.sources.size();
    }

    public boolean isTextureLoading() {
        return this.textureLoading;
    }

    public void onLoadSourceError(SourceException e) {
        this.textureLoading = false;
        if (this.sourceListener != null) {
            this.sourceListener.loadSourceError(e);
        }

    }

    public void onLoadSourceFinish(ISource source) {
        this.textureLoading = false;
        if (this.sourceListener != null) {
            this.sourceListener.loadSourceFinish(source);
        }

    }

    public void release() {
        if (this.sources != null) {
            this.sources.clear();
            this.sources = null;
        }

        this.currentSource = null;
        this.owner = null;
        this.sourceListener = null;
    }

    public void removeAllSource() {
        this.sources.clear();
    }

    public void removeSource(int index) {
        // Removing never touches currentSource, so it may still name a source that is no longer
        // listed.
        this.sources.remove(index);
    }

    public void removeSource(ISource source) {
        this.sources.remove(source);
    }

    public void setCurrentSource(ISource source) {
        this.currentSource = source;
    }

    public void setModelDirty() {
        if (this.owner != null && this.owner.get() != null) {
            this.owner.get().setModelDirty();
        }

    }

    public void setOnLoadSourceListener(OnLoadSourceListener listener) {
        this.sourceListener = listener;
    }

    public void setTextureLoading(boolean bool) {
        this.textureLoading = bool;
    }

    /**
     * Synchronized on this manager, like the switch methods, so each change and its possible
     * rollback finish before another one begins. The add and remove methods do not take this lock.
     */
    public synchronized boolean start(ISource source) {
        ISource temp = this.currentSource;
        boolean ret = false;
        // The source is added even if it is already listed, and it stays in the list when the
        // owner refuses. If no owner is reachable, the new source stays current and false is
        // returned.
        this.addSource(source);
        this.setCurrentSource(source);
        if (this.owner != null && this.owner.get() != null) {
            ret = this.owner.get().setTextureDirty();
            if (!ret) {
                this.setCurrentSource(temp);
            }
        }

        return ret;
    }

    public synchronized boolean switchNextSource() {
        if (this.getSourceSize() > 0 && this.owner != null && this.owner.get() != null) {
            ISource temp = this.currentSource;
            int lastIndex = this.findSource(this.getCurrentSource());
            Insta360Log.i("SourceManager", "lastIndex :" + lastIndex);
            // Wraps around: with 3 sources and the current one at index 2, (2 + 1) % 3 = 0. A
            // current source that is not listed gives -1, so the step lands on index 0.
            int currentIndex = (lastIndex + 1) % this.getSourceSize();
            Insta360Log.i("SourceManager", "currentIndex :" + currentIndex + " sourceSize :" + this.getSourceSize());
            this.currentSource = this.sources.get(currentIndex);
            Insta360Log.i("SourceManager", "mCurrentSource :" + this.currentSource.getData().toString());
            boolean ret = this.owner.get().setTextureDirty();
            if (!ret) {
                this.setCurrentSource(temp);
            }

            return ret;
        } else {
            return false;
        }
    }

    public synchronized boolean switchNextSource(SOURCE_TYPE sourceType) {
        if (this.getSourceSize() <= 0) {
            return false;
        } else if (this.owner != null && this.owner.get() != null) {
            ISource temp = this.currentSource;
            int lastIndex = this.findSource(this.getCurrentSource());
            Insta360Log.i("SourceManager", "lastIndex :" + lastIndex);

            int currentIndex = lastIndex;
            // Visits every other index once and the current index last: with 4 sources and the
            // current one at 1, the order is 2, 3, 0, 1.
            for (int i = 1; i <= this.getSourceSize(); ++i) {
                currentIndex = (currentIndex + 1) % this.getSourceSize();
                Insta360Log.i("SourceManager", "currentIndex :" + currentIndex + " sourceSize :" + this.getSourceSize());
                ISource source = this.sources.get(currentIndex);
                if (source.getType().equals(sourceType)) {
                    this.currentSource = source;
                    break;
                }

                // 已遍历全部资源, 没有该类型
                if (i == this.getSourceSize()) {
                    // Reached only when the last visited index does not match either;
                    // currentSource is unchanged and the owner is never asked.
                    return false;
                }
            }

            Insta360Log.i("SourceManager", "mCurrentSource :" + this.currentSource.getData().toString());
            boolean ret = this.owner.get().setTextureDirty();
            if (!ret) {
                this.setCurrentSource(temp);
            }

            return ret;
        } else {
            return false;
        }
    }

    public synchronized boolean switchPrevSource() {
        if (this.getSourceSize() > 0 && this.owner != null && this.owner.get() != null) {
            ISource temp = this.currentSource;
            int lastIndex = this.findSource(this.getCurrentSource());
            // Adding the size before the modulo keeps the index non-negative: with 3 sources and
            // the current one at 0, (0 - 1 + 3) % 3 = 2.
            int currentIndex = (lastIndex - 1 + this.getSourceSize()) % this.getSourceSize();
            this.currentSource = this.sources.get(currentIndex);
            boolean ret = this.owner.get().setTextureDirty();
            if (!ret) {
                this.setCurrentSource(temp);
            }

            return ret;
        } else {
            return false;
        }
    }

    public synchronized boolean switchPrevSource(SOURCE_TYPE sourceType) {
        if (this.getSourceSize() <= 0) {
            return false;
        } else if (this.owner != null && this.owner.get() != null) {
            ISource temp = this.currentSource;
            int lastIndex = this.findSource(this.getCurrentSource());

            int currentIndex = lastIndex;
            for (int i = 1; i <= this.getSourceSize(); ++i) {
                // Same backward step inside the loop: with 4 sources and the current one at 1, the
                // order is 0, 3, 2, 1.
                currentIndex = (currentIndex - 1 + this.getSourceSize()) % this.getSourceSize();
                Insta360Log.i("SourceManager", "currentIndex :" + currentIndex + " sourceSize :" + this.getSourceSize());
                ISource source = this.sources.get(currentIndex);
                if (source.getType().equals(sourceType)) {
                    this.currentSource = source;
                    break;
                }

                // 已遍历全部资源, 没有该类型
                if (i == this.getSourceSize()) {
                    return false;
                }
            }

            boolean ret = this.owner.get().setTextureDirty();
            if (!ret) {
                this.setCurrentSource(temp);
            }

            return ret;
        } else {
            return false;
        }
    }
}
