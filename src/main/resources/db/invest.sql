-- Tables of part "invest" (see schema.sql): those whose columns a form of the part needs before anything has written them.
-- Equity changes (bcm_invchangeentry): the shareholding page's change rows and the change import keep them per investee and
-- account; typed on the page before any import, they are stored with these fields.
create table t_bcm_invchangeentry (fid bigint not null primary key, fmodelid bigint default 0, finvesteecompanyid bigint default 0,
    finvcompanycurrencyid bigint default 0, fholderecid bigint default 0, fshareholderid bigint default 0, faccountid bigint default 0, fchangedate timestamp,
    fchangetypeid bigint default 0, fchangeamount decfloat, fremark varchar(255),
    fcvt1currenyidid bigint default 0, frate1id decfloat, fchange1amount decfloat, fcvt2currenyidid bigint default 0, frate2id decfloat,
    fchange2amount decfloat, fcvt3currenyidid bigint default 0, frate3id decfloat, fchange3amount decfloat,
    fcvt4currenyidid bigint default 0, frate4id decfloat, fchange4amount decfloat, fcvt5currenyidid bigint default 0, frate5id decfloat,
    fchange5amount decfloat);
