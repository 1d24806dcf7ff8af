-- The database that the app reaches through pgConnect.php: the tables and functions that its SQL names.
-- Dates are kept as text YYYYMMDD and times as HH24:MI:SS, so that willsenddate||willsendtime compares
-- in time order with togetdate()||togettime(); senddate stays '' until the message is sent.

create table if not exists tblusername (
    username    text primary key,
    passwords   text not null default '',
    usrfullname text not null default ''
);

create table if not exists tblsmsmessagedaily (
    keyno        serial primary key,
    mobileno     text not null default '',
    contractno   text not null default '',
    arname       text not null default '',
    message      text not null default '',
    willsenddate text not null default '',
    willsendtime text not null default '',
    senddate     text not null default '',
    senduser     text not null default '',
    statusok     text not null default 'N'
);

create table if not exists tblloadconfig (
    dblicenseno text primary key,
    dbhostname  text not null default '',
    dbname      text not null default '',
    dbusername  text not null default '',
    dbpassword  text not null default '',
    dbmacno     text not null default '',
    dbmobileno  text not null default ''
);

create table if not exists tblloadconfigdtl (
    dblicenseno text not null,
    androidid   text,
    whenupdate  text,
    timeupdate  text,
    longtitude  numeric,
    latitude    numeric
);

create or replace function togetdate() returns text language sql as
    $$ select to_char(localtimestamp, 'YYYYMMDD') $$;

create or replace function togettime() returns text language sql as
    $$ select to_char(localtimestamp, 'HH24:MI:SS') $$;

-- A stored date as the screen shows it
create or replace function toscreendate(text) returns text language sql as
    $$ select to_char(to_date($1, 'YYYYMMDD'), 'DD/MM/YYYY') $$;

-- Marks a message sent, by whom, so that it leaves the pending list
create or replace function sp_sendsms(text, text) returns void language sql as
    $$ update tblsmsmessagedaily set statusok = 'Y', senddate = togetdate(), senduser = $2
       where keyno = $1::integer $$;
