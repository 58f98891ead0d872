package com.velnetor.commons.basic.dispose;

public interface Disposable {
    /**
     * 释放资源
     */
    void dispose();

    /**
     * 资源是否已经释放
     *
     * @return 是否已经释放
     */
    boolean isDisposed();

    interface Composite extends Disposable {
        /**
         * 添加一个子Disposable
         *
         * @param d 子
         * @return 添加结果
         */
        boolean add(Disposable d);

        /**
         * 移除一个子Disposable
         *
         * @param d 子
         * @return 移除结果
         */
        boolean remove(Disposable d);

        /**
         * 已经有多少子Disposable
         * @return 子个数
         */
        int size();
    }

    interface Swap extends Disposable {
        void update(Disposable d);

        void replace(Disposable d);
    }
}
