package repository;

/**
 * A repository that keeps its own order of entities: add appends one, swap exchanges the places
 * of the entities at two positions.
 */
public interface OrderedRepository {
    void add(Object entity);

    void swap(Object a, Object b);
}
