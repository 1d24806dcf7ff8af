<?php
// Stand-in for the pgConnect.php gateway, which is not part of this project: it connects to this
// machine's PostgreSQL with the posted DBname, DBusername and DBpassword and runs DBSql. For DBType
// "select" it answers the rows as a JSON array of objects, or the text null when there is none; for
// "execute" it answers nothing. A failure answers the database's error text.
// Served by stubs/start with `php -S 127.0.0.1:8080 -t stubs`.

function quoted($value) {
    return "'" . addcslashes($value, "'\\") . "'";
}

$conn = @pg_connect('host=127.0.0.1 dbname=' . quoted($_POST['DBname'] ?? '')
    . ' user=' . quoted($_POST['DBusername'] ?? '') . ' password=' . quoted($_POST['DBpassword'] ?? ''));
if ($conn === false) {
    echo error_get_last()['message'] ?? 'cannot connect';
    exit;
}
$result = @pg_query($conn, $_POST['DBSql'] ?? '');
if ($result === false) {
    echo pg_last_error($conn);
} elseif (($_POST['DBType'] ?? '') === 'select') {
    $rows = pg_fetch_all($result);
    echo $rows ? json_encode($rows, JSON_UNESCAPED_UNICODE) : 'null';
}
