package com.cleversolutions.basement;

/**
 * Linked list of listeners. Walk it from {@link #getRoot()} through {@link Node#getNext()};
 * read the next node before calling a listener, so a listener may remove itself.
 */
public final class CASEvent<T> {

    public static final class Node<T> {
        private final T value;
        /**
         * Volatile so walkers outside the lock see links written under it.
         */
        private volatile Node<T> next;

        Node(T value) {
            this.value = value;
        }

        public T getValue() {
            return value;
        }

        public Node<T> getNext() {
            return next;
        }
    }

    private volatile Node<T> root;

    public Node<T> getRoot() {
        return root;
    }

    /** Adds the listener at the end, once. */
    public synchronized void add(T value) {
        if (root == null) {
            root = new Node<>(value);
            return;
        }
        Node<T> node = root;
        while (true) {
            // Compared by identity: an equal but distinct listener is still added.
            if (node.value == value) return;
            if (node.next == null) break;
            node = node.next;
        }
        // Appended at the tail, so a walk meets listeners in the order they were added.
        node.next = new Node<>(value);
    }

    public synchronized void remove(T value) {
        Node<T> prev = null;
        Node<T> node = root;
        while (node != null) {
            if (node.value == value) {
                // The removed node keeps its next link, so a walk standing on it still continues.
                if (prev == null) root = node.next;
                else prev.next = node.next;
                return;
            }
            prev = node;
            node = node.next;
        }
    }

    public synchronized void clear() {
        // A walk already under way continues over the old nodes.
        root = null;
    }
}
