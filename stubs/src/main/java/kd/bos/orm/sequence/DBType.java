// Stand-in for the platform: the kinds of database a route can point at.
package kd.bos.orm.sequence;

public enum DBType {
    Oracle, MySQL, SQLServer, Postgres, H2
}
