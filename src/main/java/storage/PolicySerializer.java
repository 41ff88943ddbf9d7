package storage;

/**
 * A store of policies that names each one: the key under which it is ordered and shown, and the
 * id under which it is kept (the key its store's containsKey answers for).
 */
public interface PolicySerializer {

    Object getKey(Object entity);

    Object getId(Object entity);
}
