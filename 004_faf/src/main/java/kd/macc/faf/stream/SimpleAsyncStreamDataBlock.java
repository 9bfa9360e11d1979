/*
 * Plain holder for one stream block: the constructors store the data, the new-page and flush
 * signals and the last flag, and the getters return them as stored.
 */
package kd.macc.faf.stream;

/**
 * 简单实现
 */
public class SimpleAsyncStreamDataBlock<E> implements IAsyncStreamDataBlock<E> {
    protected E data;
    protected int requiredNewPage;
    protected int requiredFlush;
    protected boolean last;
    public SimpleAsyncStreamDataBlock(E data, int requiredNewPage, int requiredFlush, boolean last) {
        super();
        this.data = data;
        this.requiredNewPage = requiredNewPage;
        this.requiredFlush = requiredFlush;
        this.last = last;
    }
    
    /**
     * Both signals default to 0.
     */
    public SimpleAsyncStreamDataBlock(E data, boolean last) {
        super();
        this.data = data;
        this.requiredNewPage = 0;
        this.requiredFlush = 0;
        this.last = last;
    }
    
    /**
     * Shorthand for a block that is not the last one.
     */
    public SimpleAsyncStreamDataBlock(E data) {
        this(data,false);
    }
    
    @Override
    public String toString() {
        return "SimpleAsyncStreamDataBlock [data=" + data + ", requiredNewPage=" + requiredNewPage + ", requiredFlush="
                + requiredFlush + ", last=" + last + "]";
    }
    @Override
    public E getData() {
        return data;
    }
    @Override
    public byte[] getDataBytes() {
        // Always null here; this class keeps no byte form of the data.
        return null;
    }
    @Override
    public int requiredNewPage() {
        return requiredNewPage;
    }

    @Override
    public int requiredFlush() {
        return requiredFlush;
    }

    @Override
    public boolean isLast() {
        return last;
    }

    /**
     * The only setter, so a block can be marked last after it is built.
     */
    public void setLast(boolean last) {
        this.last = last;
    }
}
