// One link of an IntKeyMap bucket chain
class HashEntry {
    int hash;
    Object value;
    HashEntry next;
}
